/*
 * App-wide configuration that maps through both Gson and a Moshi-generated adapter. It holds only
 * optional live settings and is Java-serializable with a fixed serialVersionUID.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass
import java.io.Serializable
import tv.vhx.api.models.live.LiveConfiguration

@JsonClass(generateAdapter = true)
data class AppConfiguration @JvmOverloads constructor(
    @SerializedName("live") val live: LiveConfiguration? = null
) : Serializable {

    companion object {
        private const val serialVersionUID: kotlin.Long = -802162181L
    }

}
