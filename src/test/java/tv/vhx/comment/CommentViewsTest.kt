/*
 * Robolectric tests that drive the comment and poll views by hand and check what reaches their
 * callbacks. One more test posts comments through CommentsController against the server from
 * StandIns.ottServer(). Each test records whatever its callbacks deliver into the shared heard
 * list and compares the whole list, in order, with the expected sequence. Views that need row
 * positions are attached to the activity and forced to a 1000 by 2000 layout by laidOut. Queued
 * main-looper work is run with idle before anything is read, because paging submissions and
 * fragment transactions are posted rather than run at once.
 */
package tv.vhx.comment

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link
import tv.vhx.api.models.live.PollAnswer
import tv.vhx.api.models.live.Vote
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentEmbedded
import tv.vhx.api.models.video.comment.CommentLinks
import tv.vhx.comment.CommentsPagingAdapter.Action
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.CommentsController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class CommentViewsTest {

    /**
     * The activity is built and taken through setup once per test instance, and JUnit makes a
     * fresh instance for each test, so heard starts empty in every test.
     */
    private val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity = screen.get()
    /**
     * Collects every value passed to a callback under test, in arrival order; assertions compare
     * it whole, so an extra or a missing callback fails the test.
     */
    private val heard = mutableListOf<Any?>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the view as the activity's content, then measures and lays it out at exactly 1000 by
     * 2000 pixels so a RecyclerView creates holders for its rows; without this
     * findViewHolderForAdapterPosition returns null and row throws.
     */
    private fun <T : View> T.laidOut() = apply {
        activity.setContentView(this)
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /**
     * Throws on the null check if the position has no bound holder yet, as happens before laidOut
     * or idle.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Builds a comment with the given text and a thumbsUp of 3; the count row of the Q&A item
     * later shows this 3.
     */
    private fun comment(text: String) =
        Comment(CommentLinks(Link(), Link()), 1, CommentEmbedded(Customer(), null), 0, text, 0, Date(), Date(), "", 1, thumbsUp = 3)

    @Test
    fun rowsReportTapsLongPressesVotesAndRetries() {
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = CommentsPagingAdapter({ heard += it }).apply {
            // submitData hands its paging work to the main looper, so the rows exist only after
            // the idle call below.
            submitData(activity.lifecycle, PagingData.from(listOf(CommentItem.Comment(comment("Hi"), false),
                CommentItem.QnAComment(comment("Why?"), false) { heard += "voted" }, CommentItem.Error(Exception()))))
        }
        idle()
        // Row 0 is a plain comment, so a click and then a long click should give SelectedComment
        // and then LongPressedComment.
        list.laidOut().row(0).run { performClick(); performLongClick() }
        // Voting on the Q&A row calls the item's own lambda, which adds the String "voted", rather
        // than the adapter's callback.
        list.row(1).click(R.id.thumbs_up)
        list.row(2).performClick()
        // The count still reads 3 after the vote, so tapping thumbs up does not change the shown
        // count by itself.
        assertEquals("3", list.row(1).findViewById<TextView>(R.id.count_text).text)
        // Only classes are compared, so the items the actions carry do not take part in the check.
        assertEquals(listOf(Action.SelectedComment::class, Action.LongPressedComment::class, String::class, Action.Retry::class), heard.map { it!!::class })
    }

    @Test
    fun theInputSheetHandsOnTextSwitchAndSendThenClosesOnPause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // show adds the sheet as a fragment under CommentBoxDialog.TAG; it can be found only after
        // idle runs that transaction.
        CommentBoxDialog.show(activity, CommentBoxDialog.State(canPostAnonymously = true, onAnonymousCheckChange = { heard += it },
            onTextChanged = { heard += it.toString() }, onSendButtonPressed = { heard += "sent" }))
        idle()
        activity.supportFragmentManager.findFragmentByTag(CommentBoxDialog.TAG)!!.requireView().run {
            findViewById<EditText>(R.id.comment_box_input).setText("Hi")
            click(R.id.anonymous_switch)
            click(R.id.send_button)
        }
        // The expected order has onTextChanged reporting an empty text before the typed "Hi", then
        // the switch turning on, then the send press.
        assertEquals(listOf("", "Hi", true, "sent"), heard)
        // Pausing the activity should close the sheet; idle lets the removal run before the lookup
        // by tag returns null.
        screen.pause()
        idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(CommentBoxDialog.TAG))
    }

    @Test
    fun inlineBoxesShowTheirHintAndContentAsTheStateSays() {
        val qna = QnACommentBox(activity).apply { render(CommentBox.State(isVisible = false)) }
        val chat = LiveChatCommentBox(activity).apply { render(CommentBox.State(onSendButtonPressed = { heard += "sent" })) }
        // A State with isVisible false hides the content container while the input still carries
        // its question hint.
        assertEquals(View.GONE to "Ask a question", qna.findViewById<View>(R.id.comment_box_content).visibility to qna.findViewById<EditText>(R.id.comment_box_input).hint)
        // With no text yet the send button starts disabled; typing "Hi" below is what lets the
        // send click reach the callback.
        assertEquals("Send a message" to false, chat.findViewById<EditText>(R.id.comment_box_input).hint to chat.findViewById<View>(R.id.send_button).isEnabled)
        chat.findViewById<EditText>(R.id.comment_box_input).setText("Hi")
        chat.click(R.id.send_button)
        assertEquals(listOf("sent"), heard)
    }

    @Test
    fun thePollCardShowsAnswersWaitingAndArchivedStates() {
        val answers = listOf(PollAnswer("a"), PollAnswer("b"))
        // The card is laid out before render and again after it, so the answer list inside gets a
        // size and binds its rows.
        val poll = PollsView(activity).laidOut()
        poll.render(PollsView.State("Poll", "Best?", PollsAdapter { heard += it }.apply { submitData(answers) }, isChoiceMade = true, onAction = {}))
        // Clicking the second answer should report OnItemSelected carrying that answer and index
        // 1.
        poll.laidOut().findViewById<RecyclerView>(R.id.recycler_view).row(1).performClick()
        assertEquals(answers[1] to 1, (heard.single() as PollsView.PollsAction.OnItemSelected).run { pollAnswer to index })
        val ids = listOf(R.id.polls_waiting_results_label, R.id.image_container, R.id.content_container)
        // With a choice made and no state given, the waiting label and the content show and the
        // image container is hidden; state "archived" flips all three.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), ids.map { poll.findViewById<View>(it).visibility })
        poll.render(PollsView.State("Poll", "Best?", PollsResultAdapter(), isChoiceMade = true, state = "archived", onAction = {}))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), ids.map { poll.findViewById<View>(it).visibility })
    }

    @Test
    fun pollResultsShowTruncatedPercentagesTheChoiceAndTheCorrectAnswer() {
        // Maps n distinct voter ids to votes, so an answer built with votes(n) has n votes.
        fun votes(n: Int) = (1..n).associate { "u$it" to Vote("u$it") }
        // Binds each answer through a fresh holder and reads the percentage text, whether the
        // check icon shows and whether the star icon shows.
        fun results(vararg answers: PollAnswer) = PollsResultAdapter().run {
            submitData(answers.toList())
            answers.indices.map { i ->
                onCreateViewHolder(FrameLayout(activity), 0).also { onBindViewHolder(it, i) }
                    .run { listOf(percentage!!.text, checkIcon.visibility == View.VISIBLE, starIcon!!.visibility == View.VISIBLE) }
            }
        }
        // With 1 and 2 of 3 votes the shares 33.3 and 66.7 show as 33% and 66%, so they are cut
        // down rather than rounded; the selected answer shows the check and the correct one the
        // star.
        assertEquals(listOf(listOf("33%", true, false), listOf("66%", false, true)),
            results(PollAnswer("a", votes = votes(1), isSelected = true), PollAnswer("b", votes = votes(2), correct = true)))
        // A single answer with no votes at all, so a zero total, shows 0% with neither icon.
        assertEquals(listOf("0%", false, false), results(PollAnswer("a")).single())
    }

    @Test
    fun commentsArePostedByThoseWhoMayWatchAndThumbedUpOncePerCustomer() {
        val server = StandIns.ottServer()
        // A handle on video 301, used after the posts to read its comments and thumb one up.
        val video = BrandInteractor.siteApiClient.video(301)
        val free = CommentsController(ItemContext(Video(301, isFree = true)))
        // Posting while signed out gives NeedPermission even though the video is free.
        free.post("Lovely") { heard += it }
        StandIns.signIn(server, "alice@example.com", "alice-password")
        // Once signed in, video 302, built without isFree, still gives NeedPermission, while the
        // free video's second post succeeds.
        CommentsController(ItemContext(Video(302))).post("Locked") { heard += it }
        free.post("Lovely") { heard += it }
        val end = System.currentTimeMillis() + 5_000
        // post reports back asynchronously, so the loop idles until three results arrive or five
        // seconds pass, and the assertion then shows what came.
        while (heard.size < 3 && System.currentTimeMillis() < end) idle()
        assertEquals(listOf(CommentsController.Result.NeedPermission, CommentsController.Result.NeedPermission, CommentsController.Result.Success), heard)

        val id = video.comments().blockingGet().items.single().id
        // Two thumbs up from one customer and one from a second customer leave a count of 2, so a
        // repeat by the same customer is not counted.
        repeat(2) { video.thumbsUp(id).blockingAwait() }
        StandIns.signIn(server, "bob@example.com", "bob-password")
        video.thumbsUp(id).blockingAwait()
        assertEquals(listOf("Lovely by Alice Example: 2"), video.comments().blockingGet().items.map { "${it.contents} by ${it.embedded.user.name}: ${it.thumbsUp}" })
    }
}
