package tv.vhx.api.client.remote

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.Request
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.Customer

/**
 * The customer's account on the OTT API: sign-in, the customer, sign-in links, password resets, deletion.
 */
object AccountApiClient {

    /** Signs in with e-mail and password (OAuth password grant). */
    fun authenticate(email: String, password: String): Single<AuthenticationResponse> = VimeoOTTApiClient.call(
        post("/oauth/token", "grant_type" to "password", "username" to email, "password" to password),
        AuthenticationResponse::class.java
    )

    /** The customer [token] signs in, with their subscription. */
    fun customer(token: String): Single<Customer> = VimeoOTTApiClient.call(
        Request.Builder().url(url("/me")).header("Authorization", "Bearer $token").build(), Customer::class.java
    )

    /** Asks the server to e-mail [email] a sign-in link. */
    fun sendMagicLink(email: String): Completable = submit(post("/customers/magic_link", "email" to email))

    /** Asks the server to e-mail [email] a password reset. */
    fun sendPasswordReset(email: String): Completable = submit(post("/customers/password_reset", "email" to email))

    /** Deletes the signed-in customer's account. */
    fun delete(): Completable = VimeoOTTApiClient.send("DELETE", "/me")

    internal fun post(path: String, vararg fields: Pair<String, String>): Request {
        val form = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
        return Request.Builder().url(url(path)).post(form).build()
    }

    private fun url(path: String) = VHXApplication.preferences.apiBaseUrl.trimEnd('/') + path

    private fun submit(request: Request): Completable = Completable.fromAction {
        VimeoOTTApiClient.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw VimeoOTTApiClient.ApiException(response.code, request.url.encodedPath)
        }
    }.subscribeOn(Schedulers.io())
}
