package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.OttVideo

/** The video is the stream of a live event. */
fun OttVideo.isLiveEventLatest(): Boolean = (this as? Video)?.liveEvent != null
