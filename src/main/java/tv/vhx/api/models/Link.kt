package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** A link of the OTT API. */
data class Link(@SerializedName("href") val href: String = "")
