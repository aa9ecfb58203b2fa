package tv.vhx.browse

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

/** Thumbnails fade in over their placeholder, which is then hidden. */
val crossFadeFactory: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

/**
 * A click listener that runs [onInvoke] once for a burst of taps on [view] (taps within
 * [MIN_INTERVAL_MS] of the last one run nothing).
 */
class OnClickDefault(private val view: View, private val onInvoke: () -> Unit) : View.OnClickListener {
    private var lastClick = 0L

    override fun onClick(v: View?) {
        val now = SystemClock.uptimeMillis()
        if (lastClick != 0L && now - lastClick < MIN_INTERVAL_MS) return
        lastClick = now
        if (view.isEnabled) onInvoke()
    }

    private companion object {
        const val MIN_INTERVAL_MS = 500L
    }
}

/** Calls [onFinished] with the request's model once an image load ends, loaded or failed. */
class OnFinishedRequestListener(private val onFinished: (model: Any?) -> Unit) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        onFinished(model)
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        onFinished(model)
        return false
    }
}
