/*
 * Keeps a VimeoVideoPlayer's caption track and caption style in line with the system
 * CaptioningManager settings. refresh applies both at once. attachObserver registers a listener
 * that reapplies them when the system toggles captions or changes locale or style, and
 * detachObserver removes it. Track selection is skipped while ignoreSystemCaptionsSettings is
 * true, but style updates are not.
 */
package com.valrebex.player.core

import android.content.Context
import android.view.accessibility.CaptioningManager
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import java.util.Locale

/**
 * Helper to manage the systems captions settings.
 * Changes the preferred language if changed.
 */
internal class CaptionsSettingsHelper(
    val player: VimeoVideoPlayer
) {

    /**
     * Defaults to true, so system settings never pick a track until a caller sets this to false.
     */
    var ignoreSystemCaptionsSettings: Boolean = true

    private val captioningChangeListener = object : CaptioningManager.CaptioningChangeListener() {

        override fun onEnabledChanged(enabled: Boolean) {
            getCaptioningManager()?.let { updateEnabledAndLocaleFromSystemSettings(it) }
        }

        override fun onLocaleChanged(locale: Locale?) {
            getCaptioningManager()?.let { updateEnabledAndLocaleFromSystemSettings(it) }
        }

        override fun onUserStyleChanged(userStyle: CaptioningManager.CaptionStyle) {
            player.setCaptionStyle(userStyle.toCaptionStyleCompat())
        }
    }

    /**
     * Yields null when captions are disabled. When they are enabled with no locale chosen, it
     * falls back to the device default language.
     */
    fun CaptioningManager.getSystemCaptionsLanguage(): String? =
        if (isEnabled) (locale ?: Locale.getDefault()).language else null

    private fun getCaptioningManager() = player.context
        ?.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager

    fun refresh() {
        getCaptioningManager()?.let { captioningManager ->
            updateEnabledAndLocaleFromSystemSettings(captioningManager)
            player.setCaptionStyle(captioningManager.userStyle.toCaptionStyleCompat())
        }
    }

    fun updateEnabledAndLocaleFromSystemSettings(captioningManager: CaptioningManager) {
        // Returning here leaves selectedTextTrackId exactly as it was.
        if (ignoreSystemCaptionsSettings) return

        // No system language means no selected text track
        val track = captioningManager.getSystemCaptionsLanguage()?.let { language ->
            player.textTracks?.findByLanguage(language)
                ?: player.textTracks?.findByLanguageCode(language)
        }

        // Null clears the selection, for example when captions are off or no track matches.
        player.selectedTextTrackId = track?.id
    }

    fun attachObserver() {
        // runCatching swallows any exception from registering the listener, so attaching never
        // throws to the caller.
        runCatching {
            getCaptioningManager()?.addCaptioningChangeListener(captioningChangeListener)
        }
    }

    fun detachObserver() {
        runCatching {
            getCaptioningManager()?.removeCaptioningChangeListener(captioningChangeListener)
        }
    }

    /**
     * A full case-insensitive match on language or label, tried before the looser two-character
     * prefix match.
     */
    fun List<TextTrack>.findByLanguage(language: String) = firstOrNull {
        it.languageOrLabel?.equals(language, ignoreCase = true) == true
    }

    fun List<TextTrack>.findByLanguageCode(language: String): TextTrack? {
        // Matches on the first two characters only, so "en-US" selects a track labelled "en" or
        // "English". Languages shorter than two characters match nothing.
        if (language.length < 2) return null
        val trackPrefix = language.substring(0, 2)
        return firstOrNull { it.languageOrLabel?.startsWith(trackPrefix, ignoreCase = true) == true }
    }

    /**
     * Passes the system style fields by position, so their order must follow CaptionStyleCompat's
     * constructor parameters.
     */
    private fun CaptioningManager.CaptionStyle.toCaptionStyleCompat(): CaptionStyleCompat =
        CaptionStyleCompat(
            foregroundColor,
            backgroundColor,
            windowColor,
            edgeType,
            edgeColor,
            typeface
        )

}
