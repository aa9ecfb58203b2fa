package tv.vhx

import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.atomic.AtomicInteger
import stubs.ott.OttServer

/**
 * Test set-up: the OTT server stand-in with its seed catalogue and the app pointed at it.
 */
object StandIns {

    private val pendingRxWork = AtomicInteger()

    fun ottServer(): OttServer = OttServer.shared.also {
        it.reset()
        VHXApplication.preferences.apiBaseUrl = it.url
        RxJavaPlugins.setScheduleHandler { task ->
            pendingRxWork.incrementAndGet()
            Runnable { try { task.run() } finally { pendingRxWork.decrementAndGet() } }
        }
    }

    /** Signs a seed customer in, as the sign-in screen leaves the app. */
    fun signIn(server: OttServer, email: String, password: String) {
        VHXApplication.preferences.accessToken = server.signIn(email, password)
    }

    /** Waits until the Rx work the app started in the background is done. */
    fun awaitRx() {
        val end = System.currentTimeMillis() + 5_000
        while (pendingRxWork.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
    }
}
