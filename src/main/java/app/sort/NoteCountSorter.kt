package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController

/**
 * Orders ideas by note count, fewest first, in place. Each idea's secondary label shows that
 * count, so the sort key stays visible.
 */
class NoteCountSorter:IdeaSorter {
    override fun sort(
        ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>,
        perspective: Perspective?,
        context: Context
    ) {
        ideaList.sortWith(Comparator { ic1, ic2 -> ic1.nrNotes.compareTo(ic2.nrNotes) })
        for(ic in ideaList) {
            ic.secondaryLabel = ic.nrNotes.toString()
        }
    }

}
