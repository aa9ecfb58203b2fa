package tv.vhx.controllers

import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct

/**
 * The signed-in customer's purchases, as the OTT API keeps them.
 */
class PurchasesManager {

    /** The products bought, a page at a time (from 1). */
    fun items(page: Int): Single<VimeoOTTApiClient.Page<OTTProduct>> =
        VimeoOTTApiClient.get("/me/purchases?page=$page", object : TypeToken<VimeoOTTApiClient.Page<OTTProduct>>() {}.type)
}
