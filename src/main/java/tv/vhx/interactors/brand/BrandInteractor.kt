package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage

/**
 * Gives access to the brand's site on the OTT API.
 */
object BrandInteractor {

    val siteApiClient: VimeoOTTApiClient.SiteApiClient by lazy {
        VimeoOTTApiClient.SiteApiClient(VimeoOTTLocalStorage)
    }

    @JvmName("siteApiClientOf")
    fun getSiteApiClient(): VimeoOTTApiClient.SiteApiClient = siteApiClient
}
