package tv.vhx.util

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimecodeFormatter {

    /** How far playback is behind the live edge: -0:12, -12:05 or -1:02:03. */
    fun formatRewoundTime(behindMs: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(behindMs)
        val hours = seconds / 3600
        return if (hours > 0) String.format(Locale.US, "-%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60)
        else String.format(Locale.US, "-%d:%02d", seconds / 60, seconds % 60)
    }
}
