// Stand-in for Glide's Compose integration (com.github.bumptech.glide:compose), which no registry
// serves here: GlideImage hands the load to Glide itself (com.github.bumptech.glide:glide, served)
// and shows the image it delivers, a placeholder while loading or when the load fails.
package com.bumptech.glide.integration.compose

import android.graphics.drawable.Drawable
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget

/** What GlideImage shows while the image loads, or when it fails. */
class Placeholder internal constructor(internal val painter: Painter)

fun placeholder(painter: Painter): Placeholder = Placeholder(painter)

/** How a loaded image replaces the placeholder. */
interface Transition {
    interface Factory
}

/** Fades the loaded image in over the placeholder. */
object CrossFade : Transition.Factory

private sealed class Load {
    object Loading : Load()
    object Failed : Load()
    class Ready(val painter: Painter) : Load()
}

@Composable
fun GlideImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    loading: Placeholder? = null,
    failure: Placeholder? = null,
    transition: Transition.Factory? = null
) {
    val context = LocalContext.current
    var load by remember(model) { mutableStateOf<Load>(Load.Loading) }
    DisposableEffect(model) {
        val target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                val width = resource.intrinsicWidth.coerceAtLeast(1)
                val height = resource.intrinsicHeight.coerceAtLeast(1)
                load = Load.Ready(BitmapPainter(resource.toBitmap(width, height).asImageBitmap()))
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                load = Load.Failed
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        }
        val requests = Glide.with(context)
        requests.load(model).into(target)
        onDispose { requests.clear(target) }
    }
    val painter = when (val state = load) {
        is Load.Ready -> state.painter
        Load.Failed -> failure?.painter
        Load.Loading -> loading?.painter
    }
    val show: @Composable (Painter?) -> Unit = { shown ->
        if (shown == null) Box(modifier)
        else Image(shown, contentDescription, modifier)
    }
    if (transition is CrossFade) Crossfade(targetState = painter, label = "GlideImage") { show(it) } else show(painter)
}
