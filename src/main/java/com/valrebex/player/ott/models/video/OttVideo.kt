package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item

/**
 * A playable video of the catalogue.
 */
interface OttVideo : Item {
    /** The products (subscription or purchase) that unlock the video. */
    val productIds: List<Long>?
}
