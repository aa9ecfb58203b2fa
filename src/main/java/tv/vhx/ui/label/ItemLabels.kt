package tv.vhx.ui.label

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct

/** How many titles the product unlocks, e.g. "3 titles"; empty when unknown. */
fun OTTProduct.getFormattedCount(): CharSequence =
    itemsCount?.let { VHXApplication.res.getQuantityString(R.plurals.browse_product_titles_count, it, it) }.orEmpty()

@JvmName("getFormattedCountOf")
fun getFormattedCount(product: OTTProduct): CharSequence = product.getFormattedCount()
