/*
 * Shows one live poll: its title and question, plus either the answer list in a RecyclerView or,
 * for an archived poll, an image container. Callers push a State into render, which copies the
 * texts, stores the action callback, switches between the two content areas by poll state and then
 * hands the adapter to the list. The top bar's corner styling is reapplied on every render and on
 * each configuration change, so it follows rotation without needing a new state.
 */
package tv.vhx.comment

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.api.models.live.Poll
import tv.vhx.api.models.live.PollAnswer
import tv.vhx.extension.roundCornersOnLandscape
import tv.vhx.ui.StatefulView

class PollsView : FrameLayout, StatefulView<PollsView.State> {

    /**
     * Each constructor inflates the same layout and looks up the same views, so a change to one
     * body has to be repeated in the other two.
     */
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.polls_view, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        title = findViewById(R.id.polls_title)
        topBar = findViewById(R.id.polls_top_bar)
        question = findViewById(R.id.polls_question)
        imageContainer = findViewById(R.id.image_container)
        waitingResults = findViewById(R.id.polls_waiting_results_label)
        recyclerView = findViewById(R.id.recycler_view)
        container = findViewById(R.id.content_container)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.polls_view, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        title = findViewById(R.id.polls_title)
        topBar = findViewById(R.id.polls_top_bar)
        question = findViewById(R.id.polls_question)
        imageContainer = findViewById(R.id.image_container)
        waitingResults = findViewById(R.id.polls_waiting_results_label)
        recyclerView = findViewById(R.id.recycler_view)
        container = findViewById(R.id.content_container)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.polls_view, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        title = findViewById(R.id.polls_title)
        topBar = findViewById(R.id.polls_top_bar)
        question = findViewById(R.id.polls_question)
        imageContainer = findViewById(R.id.image_container)
        waitingResults = findViewById(R.id.polls_waiting_results_label)
        recyclerView = findViewById(R.id.recycler_view)
        container = findViewById(R.id.content_container)
    }

    /**
     * Replaced from the state on every render; this class only stores it and never invokes it
     * itself.
     */
    var onAction: ((PollsAction) -> Unit)? = null

    private val title: AppCompatTextView
    /**
     * The nullable views are only accessed with safe calls, so if one is absent from the layout,
     * the steps that use it do nothing.
     */
    private var topBar: View?
    private val question: AppCompatTextView
    private val imageContainer: LinearLayout
    private val waitingResults: AppCompatTextView?
    private var recyclerView: RecyclerView?
    private var container: ConstraintLayout?

    override fun render(state: State) {
        title.text = state.title
        question.text = state.question
        onAction = state.onAction
        // Only one of these two areas is shown at a time. STATE_ARCHIVED shows the image container
        // and hides the content container; any other value, including the default empty string,
        // does the reverse.
        imageContainer.visibility = if (state.state == Poll.STATE_ARCHIVED) VISIBLE else GONE
        container?.visibility = if (state.state == Poll.STATE_ARCHIVED) GONE else VISIBLE

        topBar?.roundCornersOnLandscape()
        updatePollsQuestionViews(state)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        topBar?.roundCornersOnLandscape()
    }

    private fun updatePollsQuestionViews(state: State) {
        // The waiting label shows only after a choice is made while results are not yet displayed.
        // isChoiceMade true with a plain PollsAdapter gives VISIBLE; the same flag with a
        // PollsResultAdapter gives GONE.
        waitingResults?.visibility =
            if (state.isChoiceMade && state.adapter !is PollsResultAdapter) {
                VISIBLE
            } else {
                GONE
            }
        // A fresh layout manager and the state's adapter are installed on every render, replacing
        // whatever the list held before.
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = state.adapter
    }

    sealed class PollsAction {
        class OnItemSelected(val pollAnswer: PollAnswer, val index: Int) : PollsAction()
    }

    data class State(
        val title: String,
        val question: String,
        val adapter: PollsAdapter,
        val isChoiceMade: Boolean = false,
        val state: String = "",
        val onAction: (PollsAction) -> Unit
    )
}
