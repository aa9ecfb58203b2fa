/*
 * Wraps the purchases fragment binding's inflate call in a singleton function object, usable as an
 * AndroidViewBinding factory.
 */
package tv.vhx.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import tv.vhx.databinding.FragmentPurchasesBinding

object LibraryPurchasesInflater : (LayoutInflater, ViewGroup?, Boolean) -> FragmentPurchasesBinding {
    /**
     * Passes all three arguments straight through, so attachToParent alone decides whether the
     * inflated root joins parent.
     */
    override fun invoke(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPurchasesBinding {
        return FragmentPurchasesBinding.inflate(inflater, parent, attachToParent)
    }
}
