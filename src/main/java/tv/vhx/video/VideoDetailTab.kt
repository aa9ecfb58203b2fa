/*
 * Models the video detail screen's tabs as a closed set of FloatingTab variants. Each variant
 * pairs an integer id from the companion constants and a drawable icon with an immutable State
 * snapshot. Because the class is sealed, a `when` over a tab can cover every variant without an
 * else branch. Each tab's notification badge is a mutable showNotificationIcon property kept apart
 * from its State.
 */
package tv.vhx.video

import com.valrebex.android.floatingtablayout.FloatingTab
import com.valrebex.android.floatingtablayout.R
import tv.vhx.comment.CommentsView
import tv.vhx.comment.PollsAdapter
import tv.vhx.comment.PollsView

sealed class VideoDetailTab : FloatingTab {

    companion object {
        /**
         * Each constant is the id of exactly one variant, from 0 to 4, so the ids are unique.
         */
        const val PLAYBACK_SETTINGS = 0
        const val COMMENTS = 1
        const val LIVE_CHAT = 2
        const val POLLS = 3
        const val QNA = 4
    }

    data class PlaybackSettingsTab(val state: State) : VideoDetailTab() {
        override var id: Int = PLAYBACK_SETTINGS
            private set

        override var showNotificationIcon: Boolean = false

        data class State(
            val itemContentViewState: ItemContentView.State
        )

        override val iconResId: Int = R.drawable.ic_player_tab_up_next
    }

    data class CommentsTab(val state: State) : VideoDetailTab() {
        override val id: Int = COMMENTS

        override val iconResId: Int = R.drawable.ic_player_tab_comment

        /**
         * Copied from state once, when the tab is built. Setting it later does not change state.
         * Being a body property, it is also left out of the data class's equals, hashCode and
         * copy.
         */
        override var showNotificationIcon: Boolean = state.showNotificationIcon

        /**
         * The onAction lambda is part of data-class equality, so two States holding different
         * lambda instances compare unequal even when every other field matches.
         */
        data class State(
            val hasPermissionToComment: Boolean,
            val isPosting: Boolean = false,
            val showNotificationIcon: Boolean = false,
            val onAction: (CommentsView.CommentsAction) -> Unit = {}
        )
    }

    data class LiveChatTab(val state: State) : VideoDetailTab() {
        override val id: Int = LIVE_CHAT

        override val iconResId: Int = R.drawable.ic_player_tab_live_chat

        /**
         * Always starts false, even if state.showNotificationIcon is true. The two flags are not
         * linked.
         */
        override var showNotificationIcon: Boolean = false

        data class State(
            val hasPermissionToComment: Boolean,
            val isPosting: Boolean = false,
            var showNotificationIcon: Boolean = false,
            val isClosed: Boolean? = null,
            val isEmpty: Boolean? = null,
            val onAction: (CommentsView.CommentsAction) -> Unit = {}
        )

    }

    data class PollsTab(val state: State) : VideoDetailTab() {
        override val id: Int = POLLS

        /**
         * Uses the app's own R for its icon, not the tab library's R used by the first three tabs.
         */
        override val iconResId: Int = tv.vhx.R.drawable.ic_polls_chart

        override var showNotificationIcon: Boolean = false

        data class State(
            val question: String = "",
            val state: String = "",
            val isChoiceMade: Boolean = false,
            val showNotificationIcon: Boolean = false,
            val adapter: PollsAdapter? = null,
            val onAction: (PollsView.PollsAction) -> Unit = {}
        )

    }

    data class QnATab(val state: State) : VideoDetailTab() {
        override val id: Int = QNA

        override val iconResId: Int = tv.vhx.R.drawable.ic_player_tab_qna

        override var showNotificationIcon: Boolean = false

        data class State(
            val hasPermissionToComment: Boolean,
            val sortListTitle: String = "",
            val isPosting: Boolean = false,
            val isAnonymousQuestionsDisabled: Boolean = false,
            val isClosed: Boolean? = null,
            var showNotificationIcon: Boolean = false,
            val onAction: (CommentsView.CommentsAction) -> Unit = {}
        )
    }
}
