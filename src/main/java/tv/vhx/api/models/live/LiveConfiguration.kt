/*
 * Serializable model for optional live chat settings, annotated for both Gson and a
 * Moshi-generated adapter.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class LiveConfiguration(
        @SerializedName("chat")
        val chat: LiveChatConfiguration? = null
) : Serializable {
        companion object {
                private const val serialVersionUID: Long = -2097328300
        }
}
