package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/**
 * The shape of a collection's thumbnails.
 */
enum class ThumbnailType {
    @SerializedName("default") DEFAULT,
    @SerializedName("vertical") VERTICAL,
    @SerializedName("vertical_featured") VERTICAL_FEATURED,
    @SerializedName("square") SQUARE
}
