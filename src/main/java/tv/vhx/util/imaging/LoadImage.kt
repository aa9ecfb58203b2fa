package tv.vhx.util.imaging

import android.widget.ImageView

/** Loads [url] into the view; a blank one clears it to the thumbnail placeholder. */
fun ImageView.loadImage(url: String) = ImageHelper.load(this, url)
