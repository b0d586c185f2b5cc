/*
 * Orders ideas newest-created first by sorting ascending and then reversing the list. Each
 * secondary label becomes the creation date, formatted without the time.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import com.mimevia.tools.ideagrowr.util.MyMethods

class CreatedDateDescSorter: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        ideaList.sortWith(Comparator { o1, o2 -> o1.dateCreated.compareTo(o2.dateCreated) })
        // The sort is stable, so reversing it also flips entries with equal creation dates out of
        // their earlier relative order.
        ideaList.reverse()
        for(ic in ideaList) {
            ic.secondaryLabel = MyMethods.getDateStringFromMilliseconds(ic.dateCreated.time, MyMethods.getMyDateFormatWithoutTime(context))
        }
    }

}
