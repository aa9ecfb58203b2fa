package tv.vhx.comment

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import tv.vhx.R
import tv.vhx.api.models.live.PollAnswer

/**
 * The answers of an open poll (polls_answers_item_view), the customer's choice marked; a tap on an
 * answer goes to [onAction]. PollsResultAdapter shows a closed poll's results in its place.
 */
open class PollsAdapter(private val onAction: ((PollsView.PollsAction) -> Unit)?) :
    RecyclerView.Adapter<PollsAdapter.ItemViewHolder>() {

    protected var pollAnswers: List<PollAnswer> = emptyList()

    /** The result rows (polls_result_item_view) also have the star, the bar and the percentage. */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_title)
        val checkIcon: ImageView = view.findViewById(R.id.item_check)
        val starIcon: ImageView? = view.findViewById(R.id.item_star)
        val progressBar: LinearProgressIndicator? = view.findViewById(R.id.progress_bar)
        val percentage: TextView? = view.findViewById(R.id.item_percentage)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitData(options: List<PollAnswer>?) {
        pollAnswers = options.orEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.polls_answers_item_view, parent, false))

    override fun getItemCount(): Int = pollAnswers.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val answer = pollAnswers[position]
        holder.title.text = answer.text
        holder.checkIcon.isSelected = answer.isSelected == true
        holder.itemView.setOnClickListener {
            onAction?.invoke(PollsView.PollsAction.OnItemSelected(answer, holder.bindingAdapterPosition))
        }
    }
}
