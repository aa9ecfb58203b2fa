// Stand-in for Branch's link servers, which can't be had here: plugged into the Branch SDK as its remote
// interface, it answers the session requests by reading the link the app was opened with.
package stubs.branch

import android.net.Uri
import io.branch.referral.network.BranchRemoteInterface
import org.json.JSONObject
import java.util.UUID

class BranchServerStandIn : BranchRemoteInterface() {

    /** The links answered so far. */
    val links = mutableListOf<String>()

    override fun doRestfulGet(url: String): BranchResponse = BranchResponse("{}", 200)

    /** Install and open requests carry the link; the answer's data is what the link holds. */
    override fun doRestfulPost(url: String, payload: JSONObject): BranchResponse {
        if (!url.endsWith("/install") && !url.endsWith("/open")) return BranchResponse("{}", 200)
        val link = payload.optString("external_intent_uri").ifEmpty { payload.optString("android_app_link_url") }
        links += link
        val answer = JSONObject()
            .put("session_id", UUID.randomUUID().toString())
            .put("randomized_bundle_token", UUID.randomUUID().toString())
            .put("randomized_device_token", UUID.randomUUID().toString())
            .put("link", "https://watch.app.link/session")
            .put("data", linkData(link).toString())
        return BranchResponse(answer.toString(), 200)
    }

    private fun linkData(link: String): JSONObject {
        val uri = Uri.parse(link)
        if (link.isEmpty() || uri.host?.endsWith(".app.link") != true) {
            return JSONObject().put("+clicked_branch_link", false).apply { if (link.isNotEmpty()) put("+non_branch_link", link) }
        }
        return JSONObject().put("+clicked_branch_link", true).put("~referring_link", link).apply {
            uri.queryParameterNames.forEach { key ->
                val value = uri.getQueryParameter(key)!!
                put(key, value.toLongOrNull() ?: value)
            }
        }
    }
}
