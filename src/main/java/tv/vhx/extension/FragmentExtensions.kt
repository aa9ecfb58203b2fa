package tv.vhx.extension

import androidx.fragment.app.Fragment

/** The fragment's activity shows in picture-in-picture. */
val Fragment.isInPictureInPictureMode: Boolean
    get() = activity?.isInPictureInPictureMode == true

@JvmName("isInPictureInPictureModeNow")
fun Fragment.isInPictureInPictureMode(): Boolean = isInPictureInPictureMode

/** The tag a fragment is shown and found under: its class name. */
fun Fragment.getStackTag(): String = javaClass.name
