/*
 * Orders ideas by name, ignoring case, from Z to A, and labels each idea with its note count.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import java.util.Locale

class NameDescSorter: IdeaSorter {
    override fun sort(
        ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>,
        perspective: Perspective?,
        context: Context
    ) {
        // Lowercasing with Locale.ROOT makes "apple" sort before "Banana", and the result does not
        // change with the device locale.
        ideaList.sortWith(Comparator { o1, o2 -> o1.ideaName.lowercase(Locale.ROOT).compareTo(o2.ideaName.lowercase(Locale.ROOT)) })
        ideaList.reverse()
        for (ic in ideaList) {
            ic.secondaryLabel = ic.nrNotes.toString()
        }
    }
}
