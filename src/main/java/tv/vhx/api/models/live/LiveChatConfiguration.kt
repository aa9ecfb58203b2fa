package tv.vhx.api.models.live

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * The live chat part of the app configuration; the app reads none of its fields yet.
 */
@JsonClass(generateAdapter = true)
class LiveChatConfiguration : Serializable {
    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
