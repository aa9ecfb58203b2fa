package tv.vhx.tv.details.playlist.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/**
 * A playlist's row on its details screen, headed by the playlist's title.
 */
class PlaylistRow(val playlistContext: ItemContext<Collection>) :
    Row(HeaderItem(playlistContext.item.id, playlistContext.item.title))
