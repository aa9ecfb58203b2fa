/*
 * One poll option, whose votes map is keyed by string and whose isSelected field is mutable.
 */
package tv.vhx.api.models.live

import java.io.Serializable

data class PollAnswer(
    val id: String? = null,
    val text: String? = null,
    val correct: Boolean? = null,
    val votes: Map<String, Vote>? = null,
    var isSelected: Boolean? = null
) : Serializable
