package tv.vhx.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider.FirebaseQnA
import tv.vhx.api.models.live.QnA
import tv.vhx.api.models.live.QnASettings
import tv.vhx.api.models.live.Question
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentSortBottomSheetDialog

/**
 * The live Q&A of the connected room: its questions in the chosen order, its settings, and the
 * customer's questions.
 */
class QnAController {

    sealed class Result {
        data object Success : Result()
        class Failed(val reason: String) : Result()
    }

    companion object {
        /** Shared by every controller, so the order chosen stays while the screen lives. */
        var selectedSortOption: CommentSortBottomSheetDialog.ItemOption = CommentSortBottomSheetDialog.ItemOption.POPULAR

        @JvmName("selectedSortOptionOf")
        fun getSelectedSortOption(): CommentSortBottomSheetDialog.ItemOption = selectedSortOption
    }

    suspend fun getQnA(): QnA? = FirebaseQnA.getQnA()

    /** The active session's questions: most thumbs-up first, or latest first. */
    suspend fun loadQuestions(): List<Question>? = FirebaseQnA.getQnAQuestions()?.sortedByDescending {
        when (selectedSortOption) {
            CommentSortBottomSheetDialog.ItemOption.POPULAR -> it.thumbsUp ?: 0L
            CommentSortBottomSheetDialog.ItemOption.NEWEST -> it.createdAt ?: 0L
        }
    }

    fun getSettings(callback: (QnASettings?) -> Unit) = FirebaseQnA.getSettings(callback)

    /**
     * The callback, on the main thread, also tells whether the question was submitted for the
     * host's approval (a moderated room) rather than shown at once.
     */
    fun post(content: String, askAnonymously: Boolean, callback: (Result, isSubmitted: Boolean) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                FirebaseQnA.postQuestion(content, askAnonymously) { isModerated, exception ->
                    callback(if (exception == null) Result.Success else Result.Failed(failure(exception)), isModerated == true)
                }
            } catch (e: Exception) {
                callback(Result.Failed(failure(e)), false)
            }
        }
    }

    /** Votes for the [question] (its key), or takes the customer's vote back. */
    fun toggleVote(question: Comment) {
        val id = question.key ?: return
        CoroutineScope(Dispatchers.Main).launch {
            if (question.userVoted == true) FirebaseQnA.removeVote(id) else FirebaseQnA.vote(id)
        }
    }

    private fun failure(e: Exception) =
        e.message ?: VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error)
}
