/*
 * Wraps the account API for the gate's sign-in steps, reading the e-mail from preferences on each
 * request. A successful authentication fetches the customer with the returned token, then stores
 * the token, name and subscription through keep. signCustomerIn uses keep too, for customers that
 * arrive with their own token.
 */
package tv.vhx.ui.access

import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccountApiClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.Customer
import tv.vhx.api.models.subscription.CustomerWithOAuth

/**
 * Signs the customer in for the gate's steps, with the e-mail the first step kept
 * (Preferences.subscriptionEmail).
 */
class AuthViewModel : ViewModel() {

    private val preferences get() = VHXApplication.preferences

    /**
     * Read inside defer by every request, so a missing e-mail fails the returned Single or
     * Completable instead of throwing at the call.
     */
    private val email: String
        get() = preferences.subscriptionEmail ?: throw IllegalStateException("The e-mail step comes first")

    /** Signs in with [password]; on Authenticated the customer is kept as signed in. Answers on the main thread. */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> =
        Single.defer { AccountApiClient.authenticate(email, password) }.flatMap { response ->
            val token = response.accessToken ?: return@flatMap Single.just(response.result)
            AccountApiClient.customer(token).map { customer ->
                keep(token, customer)
                // The result is passed on only after keep has stored the customer, so subscribers
                // see the preferences already updated.
                response.result
            }
        }.observeOn(AndroidSchedulers.mainThread())

    fun signCustomerIn(customer: CustomerWithOAuth) = keep(customer.accessToken, customer.customer)

    fun requestMagicLink(): Completable = Completable.defer { AccountApiClient.sendMagicLink(email) }

    fun requestPasswordReset(): Completable = Completable.defer { AccountApiClient.sendPasswordReset(email) }

    private fun keep(token: String, customer: Customer) {
        preferences.accessToken = token
        preferences.userName = customer.name
        preferences.userSubscriptionInfo = customer.subscription
    }
}
