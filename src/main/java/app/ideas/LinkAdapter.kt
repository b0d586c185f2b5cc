package app.ideas

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevia.tools.ideagrowr.note.TagsAdapter

/**
 * Chips of links to other ideas: each shows the link text (e.g. "#Garden"), a tap hands back the
 * idea id.
 */
class LinkAdapter(private val links: List<Pair<String, Long>>, private val onLink: (Long) -> Unit) :
    RecyclerView.Adapter<LinkAdapter.ChipHolder>() {

    class ChipHolder(val chip: TextView) : RecyclerView.ViewHolder(chip)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipHolder {
        return ChipHolder(TagsAdapter.createChip(parent))
    }

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val link = links[position]
        holder.chip.text = link.first
        holder.chip.setOnClickListener { onLink(link.second) }
    }

    override fun getItemCount(): Int = links.size
}
