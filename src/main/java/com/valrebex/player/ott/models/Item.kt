package com.valrebex.player.ott.models

/**
 * Anything the catalogue lists: a video, a collection, a live event, a product or an extra file.
 */
interface Item {
    val id: Long
    val title: String?
}
