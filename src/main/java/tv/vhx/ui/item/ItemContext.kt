package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/**
 * An item together with the collection, product or event it was reached from.
 */
data class ItemContext<out T : Item>(
    val item: T,
    val parent: ContextParent? = null
) {
    /** The id of what the item was reached from. */
    val parentId: Long?
        get() = parent?.id
}
