package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/**
 * The cards of one row, all shown by [presenter].
 */
class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter)
