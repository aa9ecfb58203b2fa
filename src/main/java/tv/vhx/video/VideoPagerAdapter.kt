/*
 * Supplies the details pager with one page per VideoDetailTab, keyed by the tab's id.
 * getItemViewType returns that id, PageHolder builds the matching view for it, and
 * onBindViewHolder casts the view back and renders the tab's state into it. The comments, live
 * chat and Q&A pages reuse paging adapters held here, whose picks go to onPageTabSelected. TabDiff
 * lets ListAdapter rebind only the tabs whose contents changed, and each bind of a live chat or
 * Q&A page reports that tab to onPageTabRefreshed.
 */
package tv.vhx.video

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.comment.LiveChatCommentBox
import tv.vhx.comment.LiveChatPagingAdapter
import tv.vhx.comment.PollsAdapter
import tv.vhx.comment.PollsView
import tv.vhx.comment.QnACommentBox
import tv.vhx.comment.QnAPagingAdapter

/**
 * The pages of the details pager, one per [VideoDetailTab]: the up-next list, the comments or live
 * chat, the Q&A and the polls. Picks in a comment list go to [onPageTabSelected]; a live page
 * (chat, Q&A) that is drawn again goes to [onPageTabRefreshed].
 */
class VideoPagerAdapter(
    private val onPageTabSelected: (CommentsPagingAdapter.Action) -> Unit,
    private val onPageTabRefreshed: (VideoDetailTab) -> Unit
) : ListAdapter<VideoDetailTab, VideoPagerAdapter.PageHolder>(TabDiff) {

    /**
     * Picks the page view from the view type, which is the tab's id; any id not listed here, such
     * as the comments tab's, gets a plain CommentsView. Every page matches its parent in both
     * sizes, so it fills the pager.
     */
    class PageHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder(
        when (viewType) {
            VideoDetailTab.PLAYBACK_SETTINGS -> ItemContentView(parent.context)
            VideoDetailTab.POLLS -> PollsView(parent.context)
            VideoDetailTab.LIVE_CHAT -> CommentsView(parent.context, null, LiveChatCommentBox(parent.context))
            VideoDetailTab.QNA -> CommentsView(parent.context, null, QnACommentBox(parent.context))
            else -> CommentsView(parent.context)
        }.apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    )

    /**
     * Created once and set on every comments page that binds, so its list outlives the page views.
     */
    var commentsPagingAdapter: CommentsPagingAdapter? = CommentsPagingAdapter({ onPageTabSelected(it) })
        private set
    var liveChatPagingAdapter: LiveChatPagingAdapter? = LiveChatPagingAdapter { onPageTabSelected(it) }
        private set
    var qnAPagingAdapter: QnAPagingAdapter? = QnAPagingAdapter { onPageTabSelected(it) }
        private set
    /**
     * Where pollsAdapter sends its actions. It does nothing until a PollsTab is bound, and each
     * bind replaces it with that tab's onAction, so the one adapter always reports to the latest
     * tab.
     */
    private var pollsAction: (PollsView.PollsAction) -> Unit = {}
    var pollsAdapter: PollsAdapter? = PollsAdapter { pollsAction(it) }
        private set

    /**
     * The casts in onBindViewHolder hold only while each tab subclass's id matches the view
     * PageHolder builds for that id.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(parent, viewType)

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        when (val tab = getItem(position)) {
            is VideoDetailTab.PlaybackSettingsTab -> (holder.itemView as ItemContentView).setState(tab.state.itemContentViewState)
            is VideoDetailTab.CommentsTab -> (holder.itemView as CommentsView).apply {
                setAdapter(commentsPagingAdapter)
                render(CommentsView.State(tab.state.hasPermissionToComment, tab.state.isPosting, onAction = tab.state.onAction))
            }
            is VideoDetailTab.LiveChatTab -> (holder.itemView as CommentsView).apply {
                setAdapter(liveChatPagingAdapter)
                render(CommentsView.State(tab.state.hasPermissionToComment, tab.state.isPosting, isClosed = tab.state.isClosed == true, asksUserName = true, onAction = tab.state.onAction))
                // Runs on every bind, so each update that changes this tab's contents reports the
                // tab again.
                onPageTabRefreshed(tab)
            }
            is VideoDetailTab.QnATab -> (holder.itemView as CommentsView).apply {
                setAdapter(qnAPagingAdapter)
                render(CommentsView.State(
                    tab.state.hasPermissionToComment, tab.state.isPosting,
                    canPostAnonymously = !tab.state.isAnonymousQuestionsDisabled,
                    isClosed = tab.state.isClosed == true, sortTitle = tab.state.sortListTitle, asksUserName = true,
                    onAction = tab.state.onAction
                ))
                onPageTabRefreshed(tab)
            }
            is VideoDetailTab.PollsTab -> {
                pollsAction = tab.state.onAction
                (holder.itemView as PollsView).render(PollsView.State(
                    title = holder.itemView.context.getString(R.string.item_details_tabs_polls_title), question = tab.state.question,
                    adapter = tab.state.adapter ?: pollsAdapter!!, isChoiceMade = tab.state.isChoiceMade,
                    state = tab.state.state, onAction = tab.state.onAction
                ))
            }
        }
    }

    private object TabDiff : DiffUtil.ItemCallback<VideoDetailTab>() {
        /**
         * Tabs with the same id are the same page, and they are rebound only when == finds changed
         * contents; each rebind runs onBindViewHolder again, including its onPageTabRefreshed
         * calls.
         */
        override fun areItemsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem == newItem
    }
}
