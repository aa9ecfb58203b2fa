package tv.vhx.api.models.live

import com.google.firebase.database.PropertyName

/**
 * Firebase Realtime Database model. PropertyName on the getters keeps the "is" prefix in the
 * stored key names.
 */
data class QnASettings (
    @get:PropertyName("isAnonymousQuestionsDisabled") val isAnonymousQuestionsDisabled: Boolean? = null,
    @get:PropertyName("isQnaModerated") val isQnaModerated: Boolean? = null
)
