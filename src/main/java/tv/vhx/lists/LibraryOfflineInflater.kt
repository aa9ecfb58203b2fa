/*
 * Wraps the offline fragment binding's inflate call in a singleton function object, usable as an
 * AndroidViewBinding factory.
 */
package tv.vhx.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import tv.vhx.databinding.FragmentOfflineBinding

object LibraryOfflineInflater : (LayoutInflater, ViewGroup?, Boolean) -> FragmentOfflineBinding {
    /**
     * Passes all three arguments straight through, so attachToParent alone decides whether the
     * inflated root joins parent.
     */
    override fun invoke(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentOfflineBinding {
        return FragmentOfflineBinding.inflate(inflater, parent, attachToParent)
    }
}
