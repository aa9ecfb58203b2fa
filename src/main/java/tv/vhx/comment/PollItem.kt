/*
 * Holds one poll answer's title, selection, correctness flag and percentage.
 */
package tv.vhx.comment

data class PollItem(
    val title: String,
    var isSelected: Boolean? = null,
    var isCorrectAnswer: Boolean = false,
    var percentage: Int = 0
)
