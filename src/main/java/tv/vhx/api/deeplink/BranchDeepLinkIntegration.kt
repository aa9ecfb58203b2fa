/*
 * Starts a Branch session for an activity and turns the referring parameters it returns into
 * deep-link parameters for the caller's callback. Branch errors are only logged. Non-Branch links,
 * null parameters and parse failures never reach the callback.
 */
package tv.vhx.api.deeplink

import android.app.Activity
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import tv.vhx.extension.debugLog
import tv.vhx.util.DeepLinkHelper

class BranchDeepLinkIntegration : DeepLinkIntegration {

    override fun init(activity: Activity, onDeepLink: (DeepLinkHelper.DeepLinkParameters) -> Unit) {
        // Sets up the Branch singleton from the application context before the session builder
        // below uses it.
        Branch.getAutoInstance(activity.applicationContext)

        Branch.sessionBuilder(activity)
            .withCallback { referringParams: JSONObject?, error: BranchError? ->
                if (error != null) {
                    activity.debugLog("Branch Error: ${error.message}")
                } else {
                    try {
                        // Links flagged with +non_branch_link are skipped.
                        if (referringParams != null && !referringParams.has("+non_branch_link")) {
                            // Each id is null when its key is absent, so {"video": 42} gives
                            // videoId 42 and null for the other two. If a present value can't be
                            // read as a long, getLong throws, and the catch below drops the whole
                            // link.
                            val collectionId = if (referringParams.has("collection")) referringParams.getLong("collection") else null
                            val videoId = if (referringParams.has("video")) referringParams.getLong("video") else null
                            val liveEventId = if (referringParams.has("live_event")) referringParams.getLong("live_event") else null

                            onDeepLink(
                                DeepLinkHelper.DeepLinkParameters(
                                    collectionId = collectionId,
                                    videoId = videoId,
                                    liveEventId = liveEventId
                                )
                            )
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
            .withData(activity.intent.data)
            .init()
    }
}
