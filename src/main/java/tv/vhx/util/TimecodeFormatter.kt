/*
 * Turns millisecond durations into clock strings, always with US digits: one for playback
 * positions and one for how far playback is behind live.
 */
package tv.vhx.util

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimecodeFormatter {

    /** A time as 1:02:03 or 12:05, with the minutes padded (01:05) when [pad]. */
    fun format(timeMs: Long, pad: Boolean): String {
        // Negative times count as 0 and milliseconds are truncated: 3,723,999 ms is 3,723 s, which
        // gives 1:02:03.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs.coerceAtLeast(0))
        val hours = seconds / 3600
        return when {
            hours > 0 -> String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60)
            pad -> String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
            else -> String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        }
    }

    /** How far playback is behind the live edge: -0:12, -12:05 or -1:02:03. */
    fun formatRewoundTime(behindMs: Long): String {
        // For example, 725,000 ms is 725 s with no full hour, which gives "-12:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(behindMs)
        val hours = seconds / 3600
        return if (hours > 0) String.format(Locale.US, "-%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60)
        else String.format(Locale.US, "-%d:%02d", seconds / 60, seconds % 60)
    }
}
