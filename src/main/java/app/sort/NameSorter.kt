/*
 * Orders ideas by name, ignoring case, from A to Z, and labels each idea with its note count.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import java.util.Locale

class NameSorter: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        // Without lowercasing, "Banana" would come before "apple", because uppercase letters
        // compare lower.
        ideaList.sortWith(Comparator { o1, o2 -> o1.ideaName.lowercase(Locale.ROOT).compareTo(o2.ideaName.lowercase(Locale.ROOT)) })
        for (ic in ideaList) {
            ic.secondaryLabel = ic.nrNotes.toString()
        }
    }

}
