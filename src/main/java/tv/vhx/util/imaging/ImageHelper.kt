package tv.vhx.util.imaging

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Loads images into views; a blank URL shows the thumbnail placeholder.
 */
object ImageHelper {

    fun load(view: ImageView, url: String) {
        Glide.with(view)
            .load(url.ifBlank { null })
            .placeholder(ColorDrawable(VHXApplication.getColor(R.color.thumbnail_placeholder)))
            .into(view)
    }
}

/** Loads [url] into this view; none (null) shows the placeholder. */
fun ImageView.loadImage(url: String?) = ImageHelper.load(this, url.orEmpty())
