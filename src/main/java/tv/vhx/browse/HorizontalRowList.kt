package tv.vhx.browse

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A category row's item strip (browse_row.xml): a list laid out left to right, as tall as its
 * cards. Its rows set it to a fixed size, which keeps a list's size when its items change; as it
 * is first measured empty, it is measured again whenever items come or go.
 */
open class HorizontalRowList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    private val measureOnItemCountChange = object : AdapterDataObserver() {
        override fun onChanged() = requestLayout()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = requestLayout()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = requestLayout()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(measureOnItemCountChange)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(measureOnItemCountChange)
    }
}
