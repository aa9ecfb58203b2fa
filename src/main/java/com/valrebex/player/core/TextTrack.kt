package com.valrebex.player.core

/**
 * A text (caption or subtitle) track: [id] selects it, [languageOrLabel] names it (a language code
 * or, failing one, a label), and [url], for a track read beside the stream, is where it is read.
 */
data class TextTrack(val id: String?, val languageOrLabel: String?, val url: String? = null)
