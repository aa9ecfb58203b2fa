package tv.vhx.api.models.live

/**
 * A live Q&A session (Firebase model): its questions by key and the question the host pinned.
 * Every field defaults, so Firebase can build it through the no-argument constructor.
 */
data class QnA(
    val questions: Map<String, Question>? = null,
    val pinnedQuestionId: String? = null
)
