/*
 * Orders ideas by note count, most notes first, by sorting ascending and then reversing. Each
 * idea's secondary label shows its note count.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController

class NoteCountDescSorter:IdeaSorter {
    override fun sort(
        ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>,
        perspective: Perspective?,
        context: Context
    ) {
        ideaList.sortWith(Comparator { ic1, ic2 -> ic1.nrNotes.compareTo(ic2.nrNotes) })
        ideaList.reverse()
        for(ic in ideaList) {
            ic.secondaryLabel = ic.nrNotes.toString()
        }
    }

}
