/*
 * A subtype of the Leanback DividerRow that adds no members.
 */
package tv.vhx.tv.home

import androidx.leanback.widget.DividerRow

class PurchaseDividerRow : DividerRow()
