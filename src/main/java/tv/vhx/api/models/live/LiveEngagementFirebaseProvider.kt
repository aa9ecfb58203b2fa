/*
 * Connects the app to a separate, named Firebase instance that backs live chat, polls and Q&A for
 * one room at a time. configure stores the room and user in firebaseInfo, creates the Firebase app
 * once, signs in with the custom token, and then attaches listeners. Every reference getter builds
 * its path from the current firebaseInfo and firebaseApp, so they return null until configure has
 * created the app and after disconnect. Database child events fan out to the EventListener lists
 * that callers fill through the add methods. The nested FirebaseQnA, FirebaseLiveChat and
 * FirebasePolls objects do one-off reads and writes against the same room paths.
 */
package tv.vhx.api.models.live

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.getValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import java.util.Date

object LiveEngagementFirebaseProvider {
    private const val LIVE_CHAT_FIREBASE_INSTANCE: String = "LIVE_CHAT_FIREBASE_INSTANCE"
    /**
     * The initial value is read from preferences once, when the object is first used.
     * updateUserName changes only this flow, while post and postQuestion read the name from
     * preferences directly.
     */
    private val _firebaseUserNameFlow = MutableStateFlow(VHXApplication.preferences.userName)
    /**
     * This exposes the mutable flow itself, so holders of this reference can also write to it.
     */
    val firebaseUserNameFlow = _firebaseUserNameFlow

    /**
     * A plain holder with no effect inside this object; it is read and written through the
     * accessors below.
     */
    var liveEngagementRegistrationRequired: Boolean? = null

    /**
     * The property already produces a JVM getter named getLiveEngagementRegistrationRequired, so
     * this function and the setter below need other JVM names to avoid a signature clash.
     */
    @JvmName("registrationRequiredOf")
    fun getLiveEngagementRegistrationRequired(): Boolean? = liveEngagementRegistrationRequired

    @JvmName("setRegistrationRequired")
    fun setLiveEngagementRegistrationRequired(required: Boolean?) {
        liveEngagementRegistrationRequired = required
    }

    /**
     * These value listeners are only stored here. They take effect when setupFirebaseListeners
     * next runs, which happens in configure when updateListeners is true.
     */
    private var pollsActiveListener: ValueEventListener? = null
    private var qNaActiveListener: ValueEventListener? = null
    private var chatActiveListener: ValueEventListener? = null
    private var bannedListener: ValueEventListener? = null

    /**
     * This is replaced as a whole by configure and disconnect. Every path getter reads
     * currentRoomId from it at call time.
     */
    var firebaseInfo = FirebaseInfo()

    @JvmName("firebaseInfoOf")
    fun getFirebaseInfo(): FirebaseInfo = firebaseInfo

    /**
     * A listener set here replaces the stored one but is not attached until the next
     * setupFirebaseListeners. The one already attached stays in place until that call removes it.
     */
    fun setBannedListener(valueListener: ValueEventListener){
        bannedListener = valueListener
    }

    fun setQnAActiveListener(valueListener: ValueEventListener){
        qNaActiveListener = valueListener
    }

    fun setPollsActiveListener(valueListener: ValueEventListener){
        pollsActiveListener = valueListener
    }

    fun setChatActiveListener(valueListener: ValueEventListener){
        chatActiveListener = valueListener
    }

    private const val NODE_CHATS: String = "chats"
    private const val NODE_CHAT: String = "chat"
    private const val USER_ID: String = "userId"
    private const val NODE_POLLS = "polls"
    private const val NODE_POLL = "poll"
    private const val NODE_OPTIONS = "options"
    private const val VOTES = "votes"
    private const val NODE_QNA = "qna"
    private const val SESSIONS = "sessions"
    private const val QUESTIONS = "questions"
    private const val PENDING_QUESTIONS = "pendingQuestions"
    private const val SETTINGS = "settings"
    private const val ACTIVE_QNA_ID = "activeQnASessionId"
    private const val ACTIVE_POLL_ID = "activePollId"
    private const val META = "meta"
    private const val ASKED = "asked"
    private const val PENDING = "pending"

    /**
     * Callers implement this to receive decoded children; data is null when a snapshot cannot be
     * decoded to T.
     */
    interface EventListener<T> {
        fun onChildAdded(data: T?)
        fun onChildChanged(data: T?)
        fun onChildRemoved(data: T?)
    }

    /**
     * These lists are filled by the add methods and read on every child event. Nothing removes a
     * single entry; only clearEventListeners or disconnect empties them.
     */
    private val chatEventListenerList: MutableList<EventListener<LiveChatMessage>> = mutableListOf()
    private val pollsEventListenerList: MutableList<EventListener<Poll>> = mutableListOf()
    private val qNaEventListenerList: MutableList<EventListener<QnA>> = mutableListOf()

    /**
     * This is set only when configure creates the named app and cleared by disconnect. While it is
     * null, every getter below returns null and each database call becomes a no-op.
     */
    private var firebaseApp: FirebaseApp? = null

    /**
     * Each callback decodes the snapshot inside the loop, so it is decoded once per registered
     * listener; added, changed and removed messages carry the database key.
     */
    private val chatEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            chatEventListenerList.forEach {
                val child = dataSnapshot.getValue(LiveChatMessage::class.java)
                // The snapshot key is copied into the message, so later deletes can address the
                // node, as deleteChat does with comment.key.
                it.onChildAdded(child?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            chatEventListenerList.forEach {
                val child = dataSnapshot.getValue(LiveChatMessage::class.java)
                it.onChildChanged(child?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            chatEventListenerList.forEach {
                val child = dataSnapshot.getValue(LiveChatMessage::class.java)
                it.onChildRemoved(child?.copy(key = dataSnapshot.key))
            }
        }

        // Moves and cancellations are ignored, so a cancelled query reports nothing to the
        // registered listeners.
        override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) = Unit

        override fun onCancelled(databaseError: DatabaseError) = Unit
    }

    /**
     * This works like the chat dispatch but for polls: each callback decodes the snapshot once per
     * listener and stamps the database key onto the Poll.
     */
    private val pollEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            pollsEventListenerList.forEach {
                val child = dataSnapshot.getValue(Poll::class.java)
                it.onChildAdded(child?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            pollsEventListenerList.forEach {
                val child = dataSnapshot.getValue(Poll::class.java)
                it.onChildChanged(child?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            pollsEventListenerList.forEach {
                val child = dataSnapshot.getValue(Poll::class.java)
                it.onChildRemoved(child?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) = Unit

        override fun onCancelled(databaseError: DatabaseError) = Unit
    }

    /**
     * Unlike chat and polls, QnA objects are passed on without the snapshot key being copied in.
     */
    private val qNaEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            qNaEventListenerList.forEach {
                it.onChildAdded(dataSnapshot.getValue(QnA::class.java))
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            qNaEventListenerList.forEach {
                // When decoding yields null, the return leaves the whole callback, so no listener
                // receives that change. Added and removed events still pass null through.
                it.onChildChanged(dataSnapshot.getValue(QnA::class.java) ?: return)
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            qNaEventListenerList.forEach {
                it.onChildRemoved(dataSnapshot.getValue(QnA::class.java))
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) = Unit

        override fun onCancelled(databaseError: DatabaseError) = Unit
    }

    /**
     * Each access looks up the database of the named app again, rather than caching it.
     */
    private val firebaseDatabase: FirebaseDatabase?
        get() = firebaseApp?.let { FirebaseDatabase.getInstance(it) }

    private val firebaseAuth: FirebaseAuth?
        get() = firebaseApp?.let { FirebaseAuth.getInstance(it) }

    /**
     * The result depends on the room at call time; for example, room "r1" gives polls/r1/poll.
     * qnaDatabase and chatDatabase follow the same shape under qna/r1/sessions and chats/r1/chat.
     */
    private val pollsDatabase: DatabaseReference?
        get() {
            return firebaseDatabase?.reference
                ?.child(NODE_POLLS)
                ?.child(firebaseInfo.currentRoomId)
                ?.child(NODE_POLL)
        }

    private val qnaDatabase: DatabaseReference?
        get() {
            return firebaseDatabase?.reference
                ?.child(NODE_QNA)
                ?.child(firebaseInfo.currentRoomId)
                ?.child(SESSIONS)
        }

    private val chatDatabase: DatabaseReference?
        get() {
            return firebaseDatabase?.reference
                ?.child(NODE_CHATS)
                ?.child(firebaseInfo.currentRoomId)
                ?.child(NODE_CHAT)
        }

    /**
     * The room's meta node holds the active Q&A and poll ids and the chat enabled flag. Readers
     * use .value of the active-id nodes as the child key under sessions or poll.
     */
    private val qnaActiveReference: DatabaseReference?
        get() = firebaseDatabase?.reference
            ?.child(NODE_CHATS)
            ?.child(firebaseInfo.currentRoomId)
            ?.child(META)
            ?.child(ACTIVE_QNA_ID)

    private val liveChatActiveReference: DatabaseReference?
        get() = firebaseDatabase?.reference
            ?.child(NODE_CHATS)
            ?.child(firebaseInfo.currentRoomId)
            ?.child(META)
            ?.child("enabled")

    private val pollsActiveReference: DatabaseReference?
        get() = firebaseDatabase?.reference
            ?.child(NODE_CHATS)
            ?.child(firebaseInfo.currentRoomId)
            ?.child(META)
            ?.child(ACTIVE_POLL_ID)

    /**
     * The banned listener watches this node as a whole, so it receives the full bans map on each
     * change.
     */
    private val bannedUsersReference: DatabaseReference?
        get() = firebaseDatabase?.reference
            ?.child(NODE_CHATS)
            ?.child(firebaseInfo.currentRoomId)
            ?.child("users")
            ?.child("bans")

    /** Each listener attached by the last setupFirebaseListeners, with the query it was attached to. */
    private val attachedListeners = mutableListOf<Pair<Query, Any>>()

    /**
     * Listeners are added through the references for the current room, so this must run after
     * firebaseInfo is replaced; the ones added before are removed from the queries they were added
     * to, whichever room and listener that was.
     */
    private fun setupFirebaseListeners() {
        // Remove existing listeners before adding new ones to prevent duplicates
        attachedListeners.forEach { (query, listener) ->
            if (listener is ChildEventListener) query.removeEventListener(listener) else query.removeEventListener(listener as ValueEventListener)
        }
        // The list is cleared only after every removal, so a listener can never stay attached
        // without a matching record.
        attachedListeners.clear()

        // Add new listeners
        pollsDatabase?.let { attachedListeners += it to it.addChildEventListener(pollEventListener) }
        // The Q&A and poll child listeners watch every session or poll in the room, not only the
        // active one.
        qnaDatabase?.let { attachedListeners += it to it.addChildEventListener(qNaEventListener) }
        // Only the newest 100 chat messages by key are delivered at attach time. While attached, a
        // message that drops out of that window of 100 is also reported through onChildRemoved.
        // Older pages are loaded through getLiveChatMessages.
        chatDatabase?.orderByKey()?.limitToLast(100)?.let { attachedListeners += it to it.addChildEventListener(chatEventListener) }

        // Each value listener is attached only if one was set beforehand, and only if the app
        // exists.
        qNaActiveListener?.let { listener -> qnaActiveReference?.let { attachedListeners += it to it.addValueEventListener(listener) } }
        pollsActiveListener?.let { listener -> pollsActiveReference?.let { attachedListeners += it to it.addValueEventListener(listener) } }
        chatActiveListener?.let { listener -> liveChatActiveReference?.let { attachedListeners += it to it.addValueEventListener(listener) } }
        bannedListener?.let { listener -> bannedUsersReference?.let { attachedListeners += it to it.addValueEventListener(listener) } }
    }

    /**
     * This empties the callbacks only; the Firebase listeners stay attached and keep firing into
     * empty lists.
     */
    fun clearEventListeners() {
        chatEventListenerList.clear()
        pollsEventListenerList.clear()
        qNaEventListenerList.clear()
    }

    fun addChatEventListener(eventListener: EventListener<LiveChatMessage>) {
        chatEventListenerList.add(eventListener)
    }

    fun addPollsEventListener(eventListener: EventListener<Poll>) {
        pollsEventListenerList.add(eventListener)
    }

    fun addQnAEventListener(eventListener: EventListener<QnA>) {
        qNaEventListenerList.add(eventListener)
    }

    fun updateUserName(userName: String) {
        _firebaseUserNameFlow.value = userName
    }

    /**
     * The steps run in a set order: room info, then app creation, then sign-in, then listeners.
     * Sign-in is awaited, so a failed sign-in throws from here and setupFirebaseListeners is not
     * reached.
     */
    suspend fun configure(authResponse: LiveEngagementAuthResponse, updateListeners: Boolean = true) {
        // firebaseInfo is replaced first so that sign-in and the new listeners use this room's
        // token and paths. A null user id becomes "".
        firebaseInfo = FirebaseInfo(
            authResponse.roomId,
            authResponse.liveEngagementUser.id ?: "",
            authResponse.firebase.jwt,
            authResponse.roomHash
        )

        // The app is created only once per process under its fixed name. A later configure for
        // another room reuses it and only changes firebaseInfo.
        if (!isFirebaseInitialized()) {
            val firebaseOptions = authResponse.firebase.liveEngagementConfig

            // Check if required fields are available
            val hasRequiredFields = firebaseOptions.androidAppId.isNotEmpty()
                    && firebaseOptions.apiKey.isNotEmpty()
                    && firebaseOptions.databaseUrl.isNotEmpty()

            // If any of the three fields is empty, no app is created. firebaseApp stays null, so
            // sign-in and every listener step below do nothing.
            if (hasRequiredFields) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId(firebaseOptions.androidAppId)
                    .setApiKey(firebaseOptions.apiKey)
                    .setDatabaseUrl(firebaseOptions.databaseUrl)
                    .build()

                firebaseApp = FirebaseApp.initializeApp(
                    VHXApplication.context,
                    options,
                    LIVE_CHAT_FIREBASE_INSTANCE
                )
            }
        }
        // This signs in again with the new token on every configure, even when the app already
        // existed.
        updateUserCustomToken()
        // Callers passing false keep whatever listeners the last setupFirebaseListeners attached,
        // even though the paths now point at the new room.
        if (updateListeners) {
            setupFirebaseListeners()
        }
    }

    private suspend fun updateUserCustomToken() {
        // await suspends until the sign-in task finishes and rethrows its failure. It is skipped
        // entirely when there is no app.
        firebaseAuth?.signInWithCustomToken(firebaseInfo.jwt)?.await()
    }

    /**
     * This checks the process-wide app registry by name, so it can be true even while firebaseApp
     * is null.
     */
    private fun isFirebaseInitialized() : Boolean {
        return FirebaseApp.getApps(VHXApplication.context).any { it.name == LIVE_CHAT_FIREBASE_INSTANCE }
    }

    /**
     * Signs out, clears the room info and all registered callbacks, then deletes the named app so
     * the next configure creates it again; firebaseApp is cleared with it, so until then every
     * reference getter returns null.
     */
    fun disconnect() {
        // Nothing is reset when the named app was never created, so firebaseInfo and the callback
        // lists keep their values in that case.
        if (isFirebaseInitialized()) {
            firebaseAuth?.signOut()
            firebaseInfo = FirebaseInfo() // Reset firebase info
            clearEventListeners()
            firebaseApp?.delete()
            firebaseApp = null
        }
    }

    /**
     * The defaults describe a state with no room. disconnect restores this state, and configure
     * fills all four fields.
     */
    data class FirebaseInfo(
        val currentRoomId: String = "",
        val currentUserId: String = "",
        val jwt: String = "",
        val roomHash : String = ""
    )

    object FirebaseQnA {

        /**
         * This loads one Q&A session node under the current room's sessions and returns null when
         * there is no app or the node does not decode.
         */
        private suspend fun getQnAById(id: String): QnA? = qnaDatabase?.child(id)?.get()?.await()
            ?.getValue(QnA::class.java)

        suspend fun getQnA(): QnA? {
            // The id of the active session is read from meta first. The method returns null when
            // there is no app or the value is missing.
            val active = qnaActiveReference?.get()?.await() ?: return null

            val id = active.value ?: return null

            return getQnAById(id.toString())
        }

        /**
         * Each question costs one extra awaited read of its votes node, done one after another
         * inside map. A session with n questions therefore makes n+2 reads in total.
         */
        suspend fun getQnAQuestions(): Collection<Question>? {
            val active = qnaActiveReference?.get()?.await()
            val id = active?.value.toString()
            val qnaSession = getQnAById(id) ?: return null

            return qnaSession.questions?.values?.map { question ->
                val vote = getVotesFromQuestion(id, question.id ?: "")?.await()
                // The keys of votes are user ids, as written by vote. For example, keys u1 and u2
                // with current user u2 give thumbsUp 2 and userVoted true.
                val votesMap = vote?.getValue<Map<String, Any>>() ?: emptyMap()
                question.copy(
                    isPinnedQuestion = qnaSession.pinnedQuestionId == question.id,
                    userVoted = votesMap.contains(firebaseInfo.currentUserId),
                    thumbsUp = votesMap.size.toLong()
                )
            }?.filter { it.state != "archived" }
        }

        private fun getVotesFromQuestion(qNaId: String, questionId: String): Task<DataSnapshot>? {
            // child accepts a slash-separated path, so this addresses
            // sessions/{session}/questions/{question}/votes in one step.
            return qnaDatabase?.child("$qNaId/questions/$questionId/votes")?.get()
        }

        /**
         * The vote is stored as votes/{userId}/{pushKey}/userId. A user counts once in thumbsUp
         * however many push entries they have.
         */
        suspend fun vote(questionId: String) {
            val active = qnaActiveReference?.get()?.await()
            qnaDatabase
                ?.child(active?.value.toString())
                ?.child(QUESTIONS)
                ?.child(questionId)
                ?.child(VOTES)
                ?.child(firebaseInfo.currentUserId)
                ?.push()
                ?.child(USER_ID)
                ?.setValue(firebaseInfo.currentUserId)
        }

        /**
         * This deletes the user's whole vote node, including every push entry vote created. The
         * write is not awaited, so the method returns before it completes.
         */
        suspend fun removeVote(questionId: String) {
            val active = qnaActiveReference?.get()?.await()
            qnaDatabase
                ?.child(active?.value.toString())
                ?.child(QUESTIONS)
                ?.child(questionId)
                ?.child(VOTES)
                ?.child(firebaseInfo.currentUserId)
                ?.setValue(null)
        }

        suspend fun postQuestion(
            text: String,
            askAnonymously: Boolean = false,
            callback: (Boolean?, Exception?) -> Unit
        ) {
            // The active session id, the settings and the target list are all resolved before the
            // question is built.
            val active = qnaActiveReference?.get()?.await()
            // Retrieve the QnA settings to determine moderation status
            val settingsSync = getSettingsSync()
            // In a moderated room the question goes to pendingQuestions with state pending;
            // otherwise it goes to questions with state asked.
            val questionsKey = if (settingsSync?.isQnaModerated == true) PENDING_QUESTIONS else QUESTIONS
            val currentUserId = firebaseInfo.currentUserId
            val userNameFromPreferences = VHXApplication.preferences.userName
            // The user is built with the current user id, a fixed default portrait image and the
            // name from preferences.
            val user = LiveEngagementUser(
                currentUserId,
                "https://i.vimeocdn.com/portrait/defaults-blue_75x75.png",
                userNameFromPreferences
            )

            // push creates a new unique child key, which is reused below as the question's id, so
            // the stored id matches its node key.
            val databaseReference = qnaDatabase
                ?.child(active?.value.toString())
                ?.child(questionsKey)
                ?.push()
            
            // When there is no app, no write happens and the callback is never called.
            if (databaseReference != null) {
                val questionKey = databaseReference.key
                // Anonymous questions are posted without a user
                val userForMessage = if (askAnonymously) null else user
                // Determine question state based on moderation status
                val questionState = if (settingsSync?.isQnaModerated == true) PENDING else ASKED
                // Create the question message with appropriate state and user information
                val message = Question(
                    id = questionKey, 
                    text = text, 
                    user = userForMessage, 
                    state = questionState,
                    anonymous = askAnonymously,
                    isQnaModerated = settingsSync?.isQnaModerated
                )
                databaseReference.setValue(message)
                    .addOnSuccessListener {
                        // The callback receives the moderation flag in both cases, so the caller
                        // can tell whether the question awaits approval.
                        callback(settingsSync?.isQnaModerated, null)
                    }
                    .addOnFailureListener {
                        callback(settingsSync?.isQnaModerated, it)
                    }
            }
        }

        /**
         * Settings live under settings/{roomHash}, not under the room id used for the other paths.
         * The method returns null when there is no app or nothing decodes.
         */
        private suspend fun getSettingsSync(): QnASettings? {
            return firebaseDatabase
                ?.reference
                ?.child(SETTINGS)
                ?.child(firebaseInfo.roomHash) // Using roomHash for settings path
                ?.get()?.await()?.getValue(QnASettings::class.java)
        }

        /**
         * This is the callback form of getSettingsSync. A failed read reports null, and when there
         * is no app the callback is never called.
         */
        fun getSettings(callback: (QnASettings?) -> Unit) {
            firebaseDatabase
                ?.reference
                ?.child(SETTINGS)
                ?.child(firebaseInfo.roomHash) // Using roomHash for settings path
                ?.get()
                ?.addOnSuccessListener {
                    val settings = it?.getValue(QnASettings::class.java)
                    callback(settings)
                }
                ?.addOnFailureListener {
                    callback(null)
                }
        }
    }

    object FirebaseLiveChat {

        /**
         * createdAt is the device clock in milliseconds. The user carries only an id and a name,
         * and onComplete is not called when there is no app.
         */
        fun post(content: String, onComplete: (Boolean, Exception?) -> Unit) {
            val user = LiveEngagementUser(
                id = firebaseInfo.currentUserId,
                displayName = VHXApplication.preferences.userName
            )
            val message = LiveChatMessage(contents = content, createdAt = Date().time, user = user)
            chatDatabase?.push()?.setValue(message)?.addOnCompleteListener {
                onComplete(it.isSuccessful, it.exception)
            }
        }

        /**
         * This pages through chat by key. An empty key returns the newest maxPage messages; any
         * other key returns up to maxPage messages whose keys sort before it; null returns null.
         * For example, key "k50" with the default gives at most 20 messages just before "k50".
         */
        fun getLiveChatMessages(
            key: String?,
            maxPage: Int = 20
        ): Task<DataSnapshot>? {
            return if (key == "") {
                chatDatabase
                    ?.orderByKey()
                    ?.limitToLast(maxPage)
                    ?.get()
            } else if (key != null) {
                chatDatabase
                    ?.orderByKey()
                    ?.endBefore(key)
                    ?.limitToLast(maxPage)
                    ?.get()
            } else {
                null
            }
        }

        fun deleteChat(comment: Comment): Task<Void>? {
            // A comment without a key returns null without touching the database.
            return chatDatabase?.child(comment.key ?: return null)?.removeValue()
        }
    }

    object FirebasePolls {

        /**
         * The poll callback runs only on a successful read that decodes. A failure or missing poll
         * means it is never called.
         */
        private fun getPollById(id: String, poll: (Poll) -> Unit) {
            pollsDatabase?.child(id)
                ?.get()
                ?.addOnSuccessListener {
                    it?.getValue(Poll::class.java)?.let(poll)
                }?.addOnFailureListener {

                }
        }

        /** The options query and value listener of the last getVotedPoll. */
        private var votedPollListener: Pair<Query, ValueEventListener>? = null

        /**
         * This attaches a persistent value listener in place of the one the previous call
         * attached, so votedPoll may be called again each time the options change.
         */
        private fun getVotedPoll(votedPoll: (PollAnswer?) -> Unit) {
            // The active poll id is read once; the options listener is then bound to that poll id.
            pollsActiveReference?.get()
                ?.addOnSuccessListener { active ->
                    votedPollListener?.let { (query, listener) -> query.removeEventListener(listener) }
                    votedPollListener = pollsDatabase
                        ?.child(active.value.toString())
                        ?.child(NODE_OPTIONS)
                        ?.orderByKey()
                        ?.let { query -> query to query.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                // The option that holds a vote of the current user, if any
                                val votedAnswer = snapshot.children.firstOrNull {
                                    // This matches the vote layout written by vote:
                                    // options/{index}/votes/{userId}. The first option holding the
                                    // current user's id wins.
                                    it.child(VOTES).hasChild(firebaseInfo.currentUserId)
                                }?.getValue(PollAnswer::class.java)
                                votedPoll(votedAnswer)
                            }

                            override fun onCancelled(error: DatabaseError) = Unit
                        }) }
                }
                ?.addOnFailureListener {

                }
        }

        /**
         * The index becomes the option key; for example, index 2 by user u1 writes
         * options/2/votes/u1/userId = u1. The callback gets true only when the write completes
         * without error, and false when the active id read fails.
         */
        fun vote(index: Int, callback: (Boolean) -> Unit) {
            pollsActiveReference?.get()
                ?.addOnSuccessListener { active ->
                    pollsDatabase
                        ?.child(active.value.toString())
                        ?.child(NODE_OPTIONS)
                        ?.child(index.toString())
                        ?.child(VOTES)
                        ?.child(firebaseInfo.currentUserId)
                        ?.child(USER_ID)
                        ?.setValue(firebaseInfo.currentUserId) { databaseError: DatabaseError?, _: DatabaseReference ->
                            callback(databaseError == null)
                        }
                }
                ?.addOnFailureListener {
                    callback(false)
                }
        }

        /**
         * The callback runs only after the voted option and the poll are both loaded; since the
         * voted-option lookup of the latest call keeps listening, it may run again on later changes.
         */
        fun getPoll(callback: (Poll) -> Unit) {
            pollsActiveReference?.get()
                ?.addOnSuccessListener { active ->
                    val pollId = active.value.toString()
                    // Each time the voted-option listener fires, the poll is loaded again, so the
                    // callback gets a freshly decoded poll each time.
                    getVotedPoll { pollAnswer ->
                        getPollById(pollId) {
                            // When the user has not voted, the options keep whatever isSelected
                            // values were decoded.
                            if (pollAnswer != null) {
                                // All flags are cleared before one option is marked, so at most
                                // one option ends up selected.
                                it.options?.forEach { option ->
                                    option.isSelected = false
                                }
                                it.options?.firstOrNull {option ->
                                    option.id == pollAnswer.id
                                }?.isSelected = true
                            }
                            callback(it)
                        }
                    }
                }
                ?.addOnFailureListener {

                }
        }

        var userVotes : MutableMap<String, String> = emptyMap<String, String>().toMutableMap()
    }
}
