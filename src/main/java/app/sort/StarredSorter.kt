package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController

/**
 * Puts starred ideas first, then the rest, and labels each with its note count.
 */
class StarredSorter: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        ideaList.sortWith(Comparator { o1, o2 -> o1.isStarred.compareTo(o2.isStarred) })
        // Boolean sorts false before true, so reversing puts starred ideas first. Within each
        // group, the order left from before is also reversed.
        ideaList.reverse()
        for(ic in ideaList) {
            ic.secondaryLabel = ic.nrNotes.toString()
        }
    }


}
