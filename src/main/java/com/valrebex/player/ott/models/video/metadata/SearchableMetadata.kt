package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A piece of an item's metadata that other items share and can be searched by: a genre, a cast or
 * crew member, a tag… ([type] e.g. "genre", [value] e.g. "Drama").
 */
data class SearchableMetadata(
    @SerializedName("type") val type: String,
    @SerializedName("value") val value: String
) : Serializable
