package tv.vhx.lists

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The library's pages. Their order is the pager's: LibraryPagerContent shows page 0 as My list,
 * 1 as Offline and 2 as Purchases.
 */
object ListsPagerAdapter {

    enum class Tab(@StringRes val title: Int) {
        MY_LIST(R.string.library_my_list_title),
        OFFLINE(R.string.library_offline_title),
        PURCHASES(R.string.library_purchases_title)
    }
}
