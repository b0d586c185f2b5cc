/*
 * Replaces the list with grouped sections. Each label of the perspective adds a header entry with
 * its name and rank, followed by that label's ideas tagged with the label id. An idea filed under
 * several labels appears once per label. After the labels comes an "other" header with every idea
 * that no label holds. A null perspective or null labels yields only the "other" section, which
 * holds all ideas. Finally, every entry's secondary label is set to its note count.
 */
package app.sort

import android.content.Context
import android.util.Log
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController

class PerspectiveGrouper: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        // The list is rebuilt from Idea.getAllIdeas() rather than sorted, so the caller's entries are
        // discarded.
        ideaList.clear()
        val allIdeas = Idea.getAllIdeas()
        val ideasInPerspective = HashSet<Idea>()
        perspective?.labels?.let { labels ->
            for (label in labels) {
                ideaList.add(AllIdeasController.IdeaContent(label.name, label.rank))
                val ideas = label.ideas
                // Null ideas go into the set as well. They are skipped below, but this does no
                // harm, because getAllIdeas entries are compared against the set.
                ideasInPerspective.addAll(ideas)
                for (idea in ideas) {
                    if (idea != null) {
                        ideaList.add(
                            AllIdeasController.IdeaContent.createFromIdea(
                                idea,
                                label.id.toLong()
                            )
                        )
                    } else {
                        Log.d("ContentValues", "sort: idea with NULL")
                    }
                }
            }
        }

        val ideasWithoutLabel = ArrayList<Idea>()
        for (idea in allIdeas) {
            // The membership test relies on Idea's equals and hashCode, so a label's copy must
            // match the instance from getAllIdeas.
            if (!ideasInPerspective.contains(idea)) ideasWithoutLabel.add(idea)
        }
        // The "other" header is added only when at least one idea is left over, so no empty
        // section appears.
        if (ideasWithoutLabel.size > 0) {
            ideaList.add(AllIdeasController.IdeaContent(context.getString(R.string.other), 0))
            for (idea in ideasWithoutLabel) {
                ideaList.add(AllIdeasController.IdeaContent.createFromIdea(idea))
            }
        }
        for(ic in ideaList) ic.secondaryLabel = ic.nrNotes.toString()
    }
}
