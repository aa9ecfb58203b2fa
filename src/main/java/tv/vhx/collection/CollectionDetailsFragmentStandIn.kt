package tv.vhx.collection

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * TEMPORARY: holds the collection details screen's entry point until the real
 * CollectionDetailsFragment joins the build; deleted (with its pom line) in the same change.
 */
class CollectionDetailsFragment : Fragment() {
    companion object {
        fun newInstance(collectionId: Long): Fragment =
            CollectionDetailsFragment().apply { arguments = bundleOf("collectionId" to collectionId) }
    }
}
