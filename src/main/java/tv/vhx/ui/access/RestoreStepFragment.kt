package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * A gate step that can restore the store purchases made on this device: the server finds the customer
 * they belong to, who is then signed in.
 */
abstract class RestoreStepFragment : StepFragment() {

    protected val authViewModel: AuthViewModel by viewModels(ownerProducer = { requireParentFragment() })
    protected val billingViewModel: BillingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AccessApiClient.customerLiveData.observe(viewLifecycleOwner) { customer -> customer?.let(::onCustomerAssociatedFound) }
    }

    /** Looks for the customer of this device's purchases; none found calls [onNoCustomerAssociatedFound]. */
    fun verifyPurchase(scope: CoroutineScope) {
        showLoading()
        scope.launch {
            val customer = try {
                billingViewModel.purchases().takeIf { it.isNotEmpty() }?.let { AccessApiClient.customerFor(it).await() }
            } catch (e: IOException) {
                // 404: no customer holds these purchases.
                if ((e as? VimeoOTTApiClient.ApiException)?.code != 404) {
                    hideLoading()
                    return@launch showNetworkError()
                }
                null
            }
            hideLoading()
            if (customer == null) onNoCustomerAssociatedFound() else AccessApiClient.customerLiveData.value = customer
        }
    }

    open fun onNoCustomerAssociatedFound() = Unit

    open fun onCustomerAssociatedFound(customer: CustomerWithOAuth) = Unit

    fun startStepSignUp() = sendStepEvent(GateFragment.SIGN_UP_REQUESTED)

    fun startStepSignIn() = sendStepEvent(GateFragment.SIGN_IN_REQUESTED)
}
