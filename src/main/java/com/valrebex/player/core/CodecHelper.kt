package com.valrebex.player.core

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.view.Display
import com.google.android.exoplayer2.util.MimeTypes
import com.valrebex.player.ott.api.DeliveryParams

/**
 * What the device can play: its standard resolution, frame rate and decoders, as the delivery
 * request states them.
 */
object CodecHelper {

    enum class StdResolution(val width: Int, val height: Int) {
        SD_360(640, 360),
        SD_540(960, 540),
        HD_720(1280, 720),
        HD_1080(1920, 1080),
        UHD_2160(3840, 2160);

        companion object {
            /** The largest standard resolution that fits [track] in either orientation; the smallest when none fits. */
            fun fitting(track: VideoTrack): StdResolution {
                val long = maxOf(track.width, track.height)
                val short = minOf(track.width, track.height)
                return entries.lastOrNull { it.width <= long && it.height <= short } ?: SD_360
            }
        }
    }

    /** True when the device has a decoder for [mimeType]. */
    fun canDecode(mimeType: String): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        !info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
    }

    /** The delivery parameters of this device: its screen, its display's refresh rate and its H.265/H.264 decoders. */
    fun deliveryParams(context: Context): DeliveryParams {
        val metrics = context.resources.displayMetrics
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)
        return DeliveryParams(
            StdResolution.fitting(VideoTrack(metrics.widthPixels, metrics.heightPixels)),
            at60fps = (display?.refreshRate ?: 60f) >= 59f,
            hevc = canDecode(MimeTypes.VIDEO_H265),
            avc = canDecode(MimeTypes.VIDEO_H264)
        )
    }
}
