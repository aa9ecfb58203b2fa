/*
 * Lets a signed-in customer delete their account after typing a confirmation word. onCreate sets
 * every text and decides once, through DeleteAccountHelper, whether the deletion controls appear.
 * Subscribers also see a note and a button that opens their device store's subscriptions page.
 * deleteAccount sends the request; on success it signs out and restarts the app, and on failure it
 * hides the spinner and shows a toast. Pending requests are held in disposables and cleared on
 * destroy.
 */
package tv.vhx.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.controllers.UserController
import tv.vhx.databinding.ActivityDeleteAccountBinding
import tv.vhx.extension.onClick
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Device

/**
 * The phone's delete-account screen: the customer types the confirmation word and deletes the account,
 * then is signed out. A subscriber whose subscription this device's store didn't sell can't delete it here
 * (DeleteAccountHelper.canDeleteAccount).
 */
class DeleteAccountActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeleteAccountBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val deletable = DeleteAccountHelper.canDeleteAccount()
        val confirmWord = getString(R.string.delete_account_confirm_word)
        // Null when the subscription source maps to no platform; the message below then falls back
        // to the web account name.
        val accountName = SubscriptionPlatform.fromPlatform(VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource)?.accountName
        with(binding) {
            manageDevicesToolbar.title = getString(R.string.settings_option_delete_account_title_text)
            title.setText(R.string.delete_account_title_text)
            text.setText(R.string.delete_account_text)
            purchaseContent.setText(R.string.delete_account_purchases_text)
            // A subscriber learns that deleting doesn't end the store's subscription, or why the account can't be deleted here.
            subscriptionOptionContainer.isVisible = UserController.isSubscriber()
            subscriptionMessage.text = getString(
                if (deletable) R.string.delete_account_cancel_subscription_text else R.string.delete_account_not_here_text,
                accountName ?: SubscriptionPlatform.WEB.accountName
            )
            manageSubscriptionButton.setText(R.string.settings_option_manage_subscription_text)
            manageSubscriptionButton.onClick { openStoreSubscriptions() }
            // When deletion isn't allowed here, the manage button, confirmation prompt, input and
            // delete button are all hidden, leaving only the message.
            listOf(manageSubscriptionButton, text02, confirmEditText, deleteButton).forEach { it.isVisible = deletable }
            text02.text = getString(R.string.delete_account_confirm_text, confirmWord)
            deleteButton.setText(R.string.delete_account_button)
            deleteButton.isEnabled = false
            // Checked on each edit: surrounding spaces are trimmed, but case must match the
            // confirm word exactly.
            confirmEditText.doAfterTextChanged { deleteButton.isEnabled = it.toString().trim() == confirmWord }
            deleteButton.onClick { deleteAccount() }
        }
    }

    private fun openStoreSubscriptions() {
        // Fire tablets and Fire TV open the Amazon store's subscriptions; every other device opens
        // Google Play's.
        val amazon = Device.isFireTablet() || Device.isFireTv()
        val uri = if (amazon) ManageSubscriptionFragment.AMAZON_STORE_SUBS_URI else ManageSubscriptionFragment.GOOGLE_PLAY_SUBS_URI
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    private fun deleteAccount() {
        binding.progressBar.isVisible = true
        // Results are observed on the main thread so the toast, sign-out and view changes run
        // there. The spinner is hidden only on failure, because success restarts the app.
        UserController.withAccountApiClient { delete() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                VHXApplication.showToast(R.string.delete_account_deleted_text)
                VHXApplication.signOut()
                VHXApplication.restart(this)
            }, {
                binding.progressBar.isVisible = false
                VHXApplication.showToast(R.string.delete_account_failed_text)
            })
            .addTo(disposables)
    }

    /**
     * Clearing drops a pending delete result so its callbacks don't touch this destroyed activity.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
