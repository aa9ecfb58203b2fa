/*
 * Inflates item_details_view into a vertical LinearLayout and redraws it wholly from a State in
 * setState. Texts are set with their empty parts hidden, call-to-action states go to a horizontal
 * RecyclerView through CallToActionAdapter, and each metadata entry gets one inflated chip. Each
 * setState replaces the previous chips, so the view shows only the latest State.
 */
package tv.vhx.ui.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.item.action.CallToActionAdapter
import tv.vhx.ui.item.action.CallToActionButton

/**
 * The details row of an item's screen (item_details_view): title, subtitle, description, its
 * call-to-action buttons and its searchable metadata (a tap searches by it).
 */
class ItemDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Data-class equality includes onMetadataSelected, which compares by reference, so a freshly
     * built callback makes two otherwise equal states differ when diffed.
     */
    data class State(
        val title: String?,
        val subtitle: String? = null,
        val description: String? = null,
        val callToActions: List<CallToActionButton.State> = emptyList(),
        val metadata: List<SearchableMetadata> = emptyList(),
        val onMetadataSelected: (SearchableMetadata) -> Unit = {}
    )

    private val title: TextView
    private val subtitle: TextView
    private val description: TextView
    private val metadata: LinearLayout
    private val callToActionAdapter = CallToActionAdapter()

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.item_details_view, this, true)
        title = findViewById(R.id.item_details_title)
        subtitle = findViewById(R.id.item_details_subtitle)
        description = findViewById(R.id.item_details_description)
        metadata = findViewById(R.id.item_details_metadata)
        findViewById<RecyclerView>(R.id.item_details_actions).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = callToActionAdapter
        }
    }

    fun setState(state: State) {
        title.text = state.title
        subtitle.text = state.subtitle
        // Blank counts as empty: a subtitle of only spaces is hidden, though its text is still
        // set.
        subtitle.visibility = if (state.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        description.text = state.description
        description.visibility = if (state.description.isNullOrBlank()) View.GONE else View.VISIBLE
        callToActionAdapter.submitList(state.callToActions)
        // The old chips go first; without this, each setState would add the metadata again after
        // the previous chips.
        metadata.removeAllViews()
        state.metadata.forEach { entry ->
            val chip = LayoutInflater.from(context).inflate(R.layout.item_details_metadata, metadata, false) as TextView
            chip.text = entry.value
            chip.setOnClickListener { state.onMetadataSelected(entry) }
            metadata.addView(chip)
        }
        metadata.visibility = if (state.metadata.isEmpty()) View.GONE else View.VISIBLE
    }
}
