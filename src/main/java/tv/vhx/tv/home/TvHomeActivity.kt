package tv.vhx.tv.home

import androidx.appcompat.app.AppCompatActivity

/**
 * The TV app's home activity; the TV issue fills it (the start gate only needs its type here).
 */
open class TvHomeActivity : AppCompatActivity()
