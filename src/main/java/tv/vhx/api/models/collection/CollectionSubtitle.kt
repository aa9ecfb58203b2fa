package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication

/** What the collection holds, e.g. "2 seasons" for a series or "12 videos"; empty when unknown. */
fun Collection.getFormattedSubtitle(): CharSequence {
    val count = itemsCount ?: return ""
    val plural = if (type == "series") R.plurals.browse_collection_seasons_count else R.plurals.browse_collection_videos_count
    return VHXApplication.res.getQuantityString(plural, count, count)
}

@JvmName("getFormattedSubtitleOf")
fun getFormattedSubtitle(collection: Collection): CharSequence = collection.getFormattedSubtitle()

fun getOverlayAssets(collection: Collection): List<Overlay.Asset> = collection.overlayAssets
