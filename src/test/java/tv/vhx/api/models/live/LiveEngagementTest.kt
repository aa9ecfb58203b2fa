/*
 * Tests live engagement (chat, Q&A, polls and room switching) through
 * LiveEngagementFirebaseProvider, the controllers that post and the paging sources that read back.
 * Building the test instance signs in through the OTT API, fetches live-engagement auth for event
 * 401 and configures the provider. It then clears the whole database tree and marks Q&A session
 * "s1" as active. Tests write to the tree directly to act as a moderator or as another side.
 * Firebase callbacks arrive on the main looper, so each step is followed by idle(). @After
 * disconnects and resets the registration flag so the provider object carries nothing into the
 * next test.
 */
package tv.vhx.api.models.live

import android.os.Looper
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider.FirebaseQnA
import tv.vhx.api.models.video.Video
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.comment.LiveChatPagingSource
import tv.vhx.comment.QnAPagingSource
import tv.vhx.controllers.LiveChatController
import tv.vhx.controllers.PollsController
import tv.vhx.controllers.QnAController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class LiveEngagementTest {

    private val server = StandIns.ottServer()
    private val room = "live_event-401"
    private val event = ItemContext(Video(401))
    private val provider = LiveEngagementFirebaseProvider
    /**
     * join must run first: it configures the provider, which creates the single FirebaseApp this
     * reference comes from. Clearing the tree removes data left by earlier tests.
     */
    private val tree = join("alice@example.com").let { FirebaseDatabase.getInstance(FirebaseApp.getApps(VHXApplication.context).single()).reference }
        .apply { removeValue(); child("chats/$room/meta/activeQnASessionId").setValue("s1") }

    @After
    fun disconnect() {
        provider.disconnect()
        // The provider is a shared object, so a registration requirement set by one test would
        // otherwise apply to the next.
        provider.liveEngagementRegistrationRequired = null
    }

    /** Joins the room of live event [id] with the sign-in the app fetches from the OTT API. */
    private fun join(email: String, id: Long = 401) {
        StandIns.signIn(server, email, email.replace("@example.com", "-password"))
        // The part of the email before '@' becomes the user name shown on posted messages and
        // questions.
        VHXApplication.preferences.userName = email.substringBefore('@')
        // The auth for the live event's room comes from the OTT API; configure then suspends until
        // the provider is set up.
        val auth = BrandInteractor.siteApiClient.liveEvent(id).liveEngagementAuth().blockingGet()
        runBlocking { provider.configure(auth) }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null key loads the newest page; a page's nextKey loads the next 20 older messages.
     */
    private fun chat(key: String?) = runBlocking { LiveChatPagingSource().load(LoadParams.Refresh(key, 20, false)) as LoadResult.Page }

    private fun CommentItem.text() = (this as CommentItem.LiveChatComment).comment.contents

    /**
     * Each question is rendered as "contents by name: votes"; non-question items such as the empty
     * notice fall back to toString.
     */
    private fun questions() = runBlocking { QnAPagingSource().load(LoadParams.Refresh(null, 20, false)) as LoadResult.Page }
        .data.map { (it as? CommentItem.QnAComment)?.comment?.run { "$contents by ${embedded.user.name}: $thumbsUp" } ?: it.toString() }

    /**
     * Returns null if the controller's callback has not run by the time the main looper is
     * drained.
     */
    private fun ask(text: String, anonymously: Boolean = false): Pair<QnAController.Result, Boolean>? {
        var result: Pair<QnAController.Result, Boolean>? = null
        QnAController().post(text, anonymously) { r, submitted -> result = r to submitted }
        idle()
        return result
    }

    @Test
    fun connectsToTheEventsRoomAsTheCustomerUntilDisconnected() {
        val heard = mutableListOf<Any?>()
        // The listener is set before joining, so it hears the room's initial null value and then
        // the change to true.
        provider.setChatActiveListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { heard += snapshot.value }
            override fun onCancelled(error: DatabaseError) = Unit
        })
        join("alice@example.com")
        tree.child("chats/$room/meta/enabled").setValue(true)
        idle()
        assertEquals(listOf(null, true), heard)
        // The room id is "live_event-" followed by the event id.
        assertEquals(room to "9001", provider.firebaseInfo.run { currentRoomId to currentUserId })

        provider.disconnect()
        // Disconnecting resets firebaseInfo to its defaults and deletes the FirebaseApp.
        assertEquals(LiveEngagementFirebaseProvider.FirebaseInfo() to 0, provider.firebaseInfo to FirebaseApp.getApps(VHXApplication.context).size)
    }

    @Test
    fun chatMessagesArePagedNewestFirstByKeyAndDeleted() {
        val results = mutableSetOf<LiveChatController.Result>()
        // 25 posts with a page size of 20 give a newest page of 20 and an older page of 5, after
        // which the third page has no nextKey.
        repeat(25) { LiveChatController(event).post("message $it") { result -> results += result } }
        idle()
        val newest = chat(null)
        val older = chat(newest.nextKey)
        assertEquals(setOf(LiveChatController.Result.Success), results)
        assertEquals((24 downTo 0).map { "message $it" }, (newest.data + older.data).map { it.text() })
        assertEquals("alice" to null, (newest.data[0] as CommentItem.LiveChatComment).comment.embedded.user.name to chat(older.nextKey).nextKey)

        // Deleting the newest message makes "message 23" the head of the next load.
        LiveEngagementFirebaseProvider.FirebaseLiveChat.deleteChat((newest.data[0] as CommentItem.LiveChatComment).comment)
        assertEquals("message 23", chat(null).data[0].text())

        // Where the event requires registration, only a customer who may watch it chats.
        provider.liveEngagementRegistrationRequired = true
        LiveChatController(event).post("let me in") { result -> results += result }
        // No idle() is needed: the permission check answers at once, without a round trip to the
        // database.
        assertEquals(LiveChatController.Result.NeedPermission, results.last())
    }

    @Test
    fun questionsAreListedByVotesOneVotePerCustomer() {
        // An empty session lists a single notice item in place of questions.
        assertEquals(listOf("Empty(message=No questions yet)"), questions())
        // The second value is false here and true in a moderated room, where the question is held
        // back.
        assertEquals(QnAController.Result.Success to false, ask("Why?"))
        ask("When?", anonymously = true)
        // Push keys sort in creation order, so the first child is the first question asked.
        val why = tree.child("qna/$room/sessions/s1/questions").get().result.children.first().key!!
        // The same customer voting twice counts once; a second customer joins and votes, giving 2
        // votes, and that customer's removeVote then drops it to 1.
        runBlocking { repeat(2) { FirebaseQnA.vote(why) } }
        join("bob@example.com")
        runBlocking { FirebaseQnA.vote(why) }
        // Questions are listed by votes, and one asked anonymously carries "Anonymous" as its
        // name.
        assertEquals(listOf("Why? by alice: 2", "When? by Anonymous: 0"), questions())
        runBlocking { FirebaseQnA.removeVote(why) }
        assertEquals("Why? by alice: 1", questions()[0])
        // A named asker's question carries their avatar, an anonymous one's none.
        assertEquals(listOf("https://i.vimeocdn.com/portrait/defaults-blue_75x75.png", ""),
            runBlocking { QnAPagingSource().load(LoadParams.Refresh(null, 20, false)) as LoadResult.Page }.data.map { (it as CommentItem.QnAComment).comment.avatarUrl })
    }

    @Test
    fun aModeratedRoomHoldsQuestionsBackUntilApproved() {
        // Moderation is switched on under the room's hash in settings, not under the room id.
        tree.child("settings/${provider.firebaseInfo.roomHash}/isQnaModerated").setValue(true)
        assertEquals(QnAController.Result.Success to true, ask("Pending?"))
        assertEquals(listOf("Empty(message=No questions yet)"), questions())

        // Approving is done by hand: the pending question is copied under the same key into
        // questions.
        val pending = tree.child("qna/$room/sessions/s1/pendingQuestions").get().result.children.single()
        tree.child("qna/$room/sessions/s1/questions/${pending.key}").setValue(pending.value)
        assertEquals(listOf("Pending? by alice: 0"), questions())
    }

    @Test
    fun aPollVoteMarksTheCustomersAnswerOncePerCustomer() {
        // The poll is only found through the room's activePollId, which is why it is set first.
        tree.child("chats/$room/meta/activePollId").setValue("p1")
        tree.child("polls/$room/poll/p1").setValue(Poll("p1", state = Poll.STATE_OPENED, options = listOf(PollAnswer("a"), PollAnswer("b"))))
        val results = mutableListOf<PollsController.Result>()
        var poll: Poll? = null
        PollsController(event).run {
            // Two votes for option index 1 both report Success, yet the customer is counted only
            // once.
            repeat(2) { post(1) { results += it } }
            loadPolls { poll = it }
        }
        idle()
        assertEquals(listOf(PollsController.Result.Success, PollsController.Result.Success), results)
        // Only the customer's chosen option is marked selected.
        assertEquals(listOf(false to 0, true to 1), poll!!.options!!.map { it.isSelected to (it.votes?.size ?: 0) })

        // Loading the poll again watches its answers in place of the last load: a new vote reloads it once, for the newest load.
        val loads = mutableListOf<Int>()
        // Two loads register callbacks for n = 0 and n = 1; only the newer one should keep
        // watching.
        PollsController(event).run { repeat(2) { n -> loadPolls { loads += n } } }
        idle()
        val before = loads.size
        // A vote added under option 0 changes the poll's answers, which should trigger exactly one
        // reload.
        tree.child("polls/$room/poll/p1/options/0/votes/h/userId").setValue("h")
        idle()
        assertEquals(listOf(1), loads.drop(before))
    }

    @Test
    fun joiningAnotherRoomHearsOnlyItAndALeftRoomIsQuiet() {
        val heard = mutableListOf<String>()
        fun listener(name: String) = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { heard += "$name ${snapshot.value}" }
            override fun onCancelled(error: DatabaseError) = Unit
        }
        // The first listener is set and the room for event 401 is joined, then a second listener
        // replaces it and event 402's room is joined.
        provider.setChatActiveListener(listener("first"))
        join("alice@example.com")
        provider.setChatActiveListener(listener("second"))
        join("alice@example.com", 402)
        provider.addChatEventListener(object : LiveEngagementFirebaseProvider.EventListener<LiveChatMessage> {
            override fun onChildAdded(data: LiveChatMessage?) { heard += "added ${data?.key} ${data?.contents}" }
            override fun onChildChanged(data: LiveChatMessage?) { heard += "changed ${data?.key} ${data?.contents}" }
            override fun onChildRemoved(data: LiveChatMessage?) = Unit
        })
        // These writes to the first room must not reach either listener, since that room has been
        // left.
        tree.child("chats/$room/meta/enabled").setValue(true)
        tree.child("chats/$room/chat/m1").setValue(LiveChatMessage("old room"))
        tree.child("chats/live_event-402/chat/m1").setValue(LiveChatMessage("Hi"))
        idle()
        tree.child("chats/live_event-402/chat/m1/contents").setValue("Hi all")
        idle()
        // Each listener heard only its own join's initial null, and the chat listener heard only
        // the new room's add and edit.
        assertEquals(listOf("first null", "second null", "added m1 Hi", "changed m1 Hi all"), heard)

        // Once the room is left, a chat post does nothing until the next join.
        provider.disconnect()
        LiveChatController(event).post("Still there?") { heard += "posted" }
        idle()
        // Still 4 entries, so the post callback never ran.
        assertEquals(4, heard.size)
    }
}
