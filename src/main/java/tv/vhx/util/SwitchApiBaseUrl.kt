package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Moves a staff member's app between the production and the QA API servers.
 */
object SwitchApiBaseUrl {

    /** Switches the server for a staff [email] and calls [onSwitched]; false (nothing done) for anyone else. */
    fun check(email: String, onSwitched: () -> Unit): Boolean {
        if (!email.endsWith(VHXApplication.getString(R.string.api_qa_email_domain), ignoreCase = true)) return false
        val target = if (VHXApplication.isUsingQaServer()) R.string.api_base_url else R.string.api_qa_base_url
        VHXApplication.preferences.apiBaseUrl = VHXApplication.getString(target)
        onSwitched()
        return true
    }
}
