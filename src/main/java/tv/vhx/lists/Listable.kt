package tv.vhx.lists

import tv.vhx.ui.item.ItemContext

/**
 * A row of an item list.
 */
interface Listable {

    /** A catalogue item, in the context it is listed in. */
    data class Item(val itemContext: ItemContext<com.valrebex.player.ott.models.Item>) : Listable
}
