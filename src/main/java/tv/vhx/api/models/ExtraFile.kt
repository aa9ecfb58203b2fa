package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.item.ItemThumbnails

/**
 * A file that comes with a collection (a PDF, an e-book…), as the OTT API sends it.
 */
data class ExtraFile(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("description") val description: String? = null,
    /** The file's extension, e.g. pdf. */
    @SerializedName("format") val format: String = "",
    /** True while the customer may not open the file. */
    @SerializedName("is_locked") val isLocked: Boolean = false,
    @SerializedName("thumbnails") val thumbnails: ItemThumbnails? = null
) : Item
