package tv.vhx

import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.ConcurrentHashMap
import stubs.ott.OttServer

/**
 * Test set-up: the OTT server stand-in with its seed catalogue and the app pointed at it.
 */
object StandIns {

    /** The Rx tasks scheduled and not yet run, with when they were scheduled. */
    private val pendingRxWork = ConcurrentHashMap<Runnable, Long>()

    fun ottServer(): OttServer = OttServer.shared.also {
        it.reset()
        VHXApplication.preferences.apiBaseUrl = it.url
        RxJavaPlugins.setScheduleHandler { task ->
            object : Runnable {
                override fun run() = try { task.run() } finally { pendingRxWork.remove(this) }
            }.also { pendingRxWork[it] = System.currentTimeMillis() }
        }
    }

    /** Signs a seed customer in, as the sign-in screen leaves the app. */
    fun signIn(server: OttServer, email: String, password: String) {
        VHXApplication.preferences.accessToken = server.signIn(email, password)
    }

    /**
     * Waits until the Rx work the app started in the background is done. Work scheduled over a second
     * ago and not run is a delayed or cancelled task, which isn't waited for.
     */
    fun awaitRx() {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && pendingRxWork.values.any { it > System.currentTimeMillis() - 1_000 }) Thread.sleep(5)
    }
}
