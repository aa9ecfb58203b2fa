package tv.vhx.api.models.live

import com.google.firebase.database.PropertyName

/**
 * Firebase Realtime Database model. PropertyName on the getters keeps the "is" prefix in the
 * stored key names.
 */
data class QnASettings (
    @get:PropertyName("isAnonymousQuestionsDisabled") val isAnonymousQuestionsDisabled: Boolean? = null,
    @get:PropertyName("isQnaModerated") val isQnaModerated: Boolean? = null,
    /** Questions may be asked; false once the host closes the Q&A. */
    @get:PropertyName("questionsEnabled") val questionsEnabled: Boolean? = null
)
