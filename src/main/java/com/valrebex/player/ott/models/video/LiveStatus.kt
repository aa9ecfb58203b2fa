package com.valrebex.player.ott.models.video

/**
 * Where a live event stands: still to start, on air, over, or cut off while on air.
 */
enum class LiveStatus { SCHEDULED, STARTED, ENDED, DISCONNECTED }
