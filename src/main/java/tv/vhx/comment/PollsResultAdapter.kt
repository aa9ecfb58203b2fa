/*
 * Shows poll results: each bound row shows the selection check and correct-answer star, colours
 * its bar green for the correct answer or from theme attributes otherwise, and animates the bar up
 * to that answer's vote count. The bar maximum and the percentage both use the vote total summed
 * over all answers, recomputed on every bind. Animations are tracked per holder so that a rebind
 * replaces the running one.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.PollAnswer
import tv.vhx.util.ui.theme.ThemeManager

class PollsResultAdapter : PollsAdapter(null) {
    /** The running progress animation of each holder, cancelled when the holder is bound again. */
    private val progressJobs = mutableMapOf<ItemViewHolder, Job>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.polls_result_item_view, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return pollAnswers.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item: PollAnswer = pollAnswers[position]
        holder.apply {
            title.text = item.text
            checkIcon.visibility = if (item.isSelected == true) View.VISIBLE else View.GONE
            starIcon?.visibility = if (item.correct == true) View.VISIBLE else View.GONE
            // The max is the total across all answers, so each bar fills to that answer's share of
            // the votes.
            progressBar?.max = getVotesAmount()
        }

        if (item.correct == true) {
            holder.progressBar?.apply {
                setIndicatorColor(VHXApplication.getColor(R.color.polls_progress_bar_indicator_green_color))
                trackColor = VHXApplication.getColor(R.color.polls_progress_bar_track_green_10_color)
            }
        } else {
            val indicatorColor = ThemeManager.getAttributeColor(holder.itemView.context,
                R.attr.pollIndicatorBlackOrWhiteColor)
            val trackColor = ThemeManager.getAttributeColor(holder.itemView.context,
                R.attr.pollTrackBlackOrWhite10OpacityColor)
            holder.progressBar?.setIndicatorColor(indicatorColor)
            holder.progressBar?.trackColor = trackColor
        }

        // Animate the progress bar step by step up to this answer's vote count
        progressJobs[holder]?.cancel()
        // With the earlier job cancelled, a recycled holder stops animating its previous item; the
        // new job steps from 0 to the vote count at 10 ms each, so 3 votes take four steps, about
        // 40 ms.
        progressJobs[holder] = CoroutineScope(Dispatchers.Main).launch {
            val votesAmount = item.votes?.size ?: 0
            for (i in 0..votesAmount) {
                delay(10)
                holder.progressBar?.progress = i
            }
        }

        holder.percentage?.text = "${getPercentageOf(item.votes?.size ?: 0)}%"
    }

    private fun getPercentageOf(value: Int): Int {
        // Truncates toward zero, so 1 of 3 votes gives 33.33, shown as 33; with no votes at all,
        // 0f/0 is NaN and toInt() makes it 0.
        return (value.toFloat() / getVotesAmount() * 100).toInt()
    }

    private fun getVotesAmount(): Int {
        var votesAmount = 0
        pollAnswers.forEach {
            votesAmount += it.votes?.size ?: 0
        }

        return votesAmount
    }
}
