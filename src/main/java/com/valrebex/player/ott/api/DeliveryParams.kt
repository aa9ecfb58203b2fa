/*
 * Bundles a device's model, OS version, maximum frame width, height and rate, and accepted codec
 * list; the secondary constructor derives these from a standard resolution and flags.
 */
package com.valrebex.player.ott.api

import android.os.Build
import com.valrebex.player.core.CodecHelper

data class DeliveryParams(
        val model: String,
        val maxWidth: Int?,
        val maxHeight: Int,
        val maxFps: Int,
        val codecs: String,
        val osVersion: String
) {
    /**
     * Takes model and OS version from the running device; codecs become "hevc,avc" when both flags
     * are set, "hevc" for hevc alone, and "avc" otherwise, even when neither flag is set.
     */
    constructor(
            stdResolution: CodecHelper.StdResolution,
            at60fps: Boolean,
            hevc: Boolean,
            avc: Boolean
    ) : this(
            model = Build.MODEL,
            maxWidth = stdResolution.width,
            maxHeight = stdResolution.height,
            maxFps = if (at60fps) 60 else 30,
            codecs = if (hevc && avc) "hevc,avc" else if (hevc) "hevc" else "avc",
            osVersion = Build.VERSION.RELEASE
    )
}
