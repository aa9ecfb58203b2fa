/*
 * Builds a plain vertical form in code: a title, a text field and a save button. Saving a
 * non-blank, trimmed name stores it in preferences, passes it to LiveEngagementFirebaseProvider
 * and pops this fragment off the parent's back stack.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider

/**
 * Asks a customer without a name for one before they comment, chat, ask or vote; the name is kept
 * and handed to the live engagement.
 */
class UserNameInputGateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val input = EditText(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Raw pixels rather than dp, so the inset looks smaller on denser screens.
            setPadding(32, 32, 32, 32)
            addView(TextView(context).apply { setText(R.string.video_details_username_title) })
            addView(input)
            addView(Button(context).apply {
                setText(R.string.video_details_username_save)
                setOnClickListener {
                    val name = input.text.toString().trim()
                    // A blank entry changes nothing and leaves the gate open; "  x  " is saved as
                    // "x".
                    if (name.isEmpty()) return@setOnClickListener
                    VHXApplication.preferences.userName = name
                    LiveEngagementFirebaseProvider.updateUserName(name)
                    parentFragmentManager.popBackStack()
                }
            })
        }
    }
}
