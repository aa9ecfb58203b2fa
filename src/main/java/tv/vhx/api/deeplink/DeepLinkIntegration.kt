package tv.vhx.api.deeplink

import android.app.Activity
import tv.vhx.util.DeepLinkHelper

/**
 * Reads the deep link an activity was launched with and hands on what it asks to open.
 */
interface DeepLinkIntegration {
    fun init(activity: Activity, onDeepLink: (DeepLinkHelper.DeepLinkParameters) -> Unit)
}
