package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a sign-in: a token, or word that the account signs in through a link sent by e-mail.
 */
data class AuthenticationResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("magic_link") val magicLink: Boolean = false
) {
    sealed class Result {
        object Authenticated : Result()
        object MagicLink : Result()
        object Failed : Result()
    }

    val result: Result
        get() = when {
            accessToken != null -> Result.Authenticated
            magicLink -> Result.MagicLink
            else -> Result.Failed
        }
}
