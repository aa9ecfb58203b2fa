/*
 * Gson-mapped overlay data for collections. A configuration has a theme, a limit and a list of
 * assets. Each asset has an aspect-ratio label, a position and image URLs by size.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

sealed class Overlay {

    data class Asset(
        val id: Long?,
        @SerializedName("aspect_ratio") val aspectRatio: String?,
        val position: Int?,
        val thumbnails: Thumbnails
    ) {

        data class Thumbnails(
            val small: String?,
            val medium: String?,
            val large: String?,
            val source: String?
        )
    }

    data class Configuration(
        val theme: String?,
        val limit: Int?,
        @SerializedName("overlay_assets") val overlayAssets: List<Asset>?
    )
}
