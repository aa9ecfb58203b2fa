package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/**
 * A store purchase kept on the device until the server has taken its receipt; [isPending] while the
 * store still waits for the payment.
 */
data class UnsentReceiptData(
    @SerializedName("product_id") val productId: String,
    @SerializedName("token") val token: String,
    @SerializedName("is_pending") val isPending: Boolean? = null
)
