package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/**
 * The shape of a collection's thumbnails.
 */
enum class ThumbnailType {
    @SerializedName("default") DEFAULT,
    @SerializedName("vertical") VERTICAL,
    @SerializedName("vertical_featured") VERTICAL_FEATURED,
    @SerializedName("square") SQUARE;

    /** Reads and writes a thumbnail type as the API names it; an unknown or missing name is DEFAULT. */
    class Converter {
        fun fromString(value: String?): ThumbnailType =
            entries.firstOrNull { toString(it) == value } ?: DEFAULT

        fun toString(type: ThumbnailType): String? =
            ThumbnailType::class.java.getField(type.name).getAnnotation(SerializedName::class.java)?.value
    }
}

/** The collection's thumbnail type; DEFAULT when it names none. */
fun Collection.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailType ?: ThumbnailType.DEFAULT
