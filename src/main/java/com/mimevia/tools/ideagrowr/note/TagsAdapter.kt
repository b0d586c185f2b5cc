/*
 * Shows a list of tags as clickable chips and narrows them with a Filter. The full list tags never
 * changes. shownTags is the list the adapter positions refer to, and only publishResults replaces
 * it before redrawing every row. createChip is shared with the link chips, so both lists look the
 * same.
 */
package com.mimevia.tools.ideagrowr.note

import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mimevia.tools.ideagrowr.R

/**
 * Tag chips, one TextView each. A tap hands back the tag without its leading '#'. The filter keeps
 * the tags that contain the typed text (case-insensitive, a leading '#' ignored on both sides).
 */
class TagsAdapter(private val tags: List<String>, private val onTag: (String) -> Unit) :
    RecyclerView.Adapter<TagsAdapter.ChipHolder>(), Filterable {

    /**
     * Starts as the full list and is swapped whole by publishResults, so getItemCount and
     * onBindViewHolder always read the same list.
     */
    private var shownTags: List<String> = tags

    class ChipHolder(val chip: TextView) : RecyclerView.ViewHolder(chip)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipHolder {
        return ChipHolder(createChip(parent))
    }

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val tag = shownTags[position]
        holder.chip.text = tag
        // The listener captures this bind's tag, so a recycled holder reports its new tag, not the
        // one it showed before.
        holder.chip.setOnClickListener { onTag(tag.removePrefix("#")) }
    }

    override fun getItemCount(): Int = shownTags.size

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // For example, " #Kit " becomes "Kit", which matches "#kitchen". A null or blank
            // constraint gives the full list.
            val typed = constraint?.toString()?.trim()?.removePrefix("#") ?: ""
            val filtered = if (typed.isEmpty()) tags else tags.filter { it.removePrefix("#").contains(typed, true) }
            val results = FilterResults()
            results.values = filtered
            results.count = filtered.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            shownTags = (results?.values as? List<String>) ?: tags
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * A wrap_content, clickable TextView with some padding, used by the chip adapters.
         */
        fun createChip(parent: ViewGroup): TextView {
            val chip = TextView(parent.context)
            // dp to px: at density 2.0, 8 becomes 16 px and 4 becomes 8 px. toInt truncates
            // fractions.
            val padH = (8 * parent.resources.displayMetrics.density).toInt()
            val padV = (4 * parent.resources.displayMetrics.density).toInt()
            chip.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            chip.setPadding(padH, padV, padH, padV)
            chip.setTextColor(ContextCompat.getColor(parent.context, R.color.colorPrimary))
            chip.isClickable = true
            return chip
        }
    }
}
