package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A tab of comments, live chat or questions: the sort control (where the tab is sorted), the list
 * ([adapter]) and the comment box, whose send button posts through [onAction].
 */
class CommentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val commentBox: CommentBox = CommentBox(context)
) : LinearLayout(context, attrs) {

    /** What the tab asks of its screen. */
    sealed class CommentsAction {
        data class Post(val content: String, val askAnonymously: Boolean = false) : CommentsAction()
        object RequestPermission : CommentsAction()
        object OnSortAction : CommentsAction()
        object RequestUserName : CommentsAction()
        object Dismiss : CommentsAction()
    }

    data class State(
        val canComment: Boolean,
        val isPosting: Boolean,
        val canPostAnonymously: Boolean = false,
        val isClosed: Boolean = false,
        /** The order chosen, shown where the list can be sorted; a tap asks for the sort options. */
        val sortTitle: String? = null,
        /** A post first asks for a user name when the customer has none. */
        val asksUserName: Boolean = false,
        val onAction: (CommentsAction) -> Unit
    )

    val sort = TextView(context).apply { setPadding(36, 24, 36, 24) }
    val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    private var text: CharSequence? = null
    private var anonymous = false

    init {
        orientation = VERTICAL
        addView(sort)
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        commentBox.id = R.id.comment_box
        addView(commentBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        if (list.adapter !== adapter) list.adapter = adapter
    }

    /** A customer who may not comment is asked for access when sending, not hidden the box. */
    fun render(state: State) {
        sort.visibility = if (state.sortTitle != null) VISIBLE else GONE
        sort.text = state.sortTitle
        sort.setOnClickListener { state.onAction(CommentsAction.OnSortAction) }
        commentBox.render(CommentBox.State(
            text = text,
            isVisible = state.isClosed.not(),
            isPosting = state.isPosting,
            canPostAnonymously = state.canPostAnonymously,
            isAnonymous = anonymous,
            onAnonymousCheckChange = { anonymous = it },
            onTextChanged = { text = it },
            onSendButtonPressed = {
                val content = text?.toString().orEmpty()
                when {
                    !state.canComment -> state.onAction(CommentsAction.RequestPermission)
                    state.asksUserName && VHXApplication.preferences.userNameOrEmpty.isEmpty() -> state.onAction(CommentsAction.RequestUserName)
                    content.isNotBlank() -> {
                        state.onAction(CommentsAction.Post(content, anonymous))
                        text = null
                        render(state)
                    }
                }
            }
        ))
    }
}
