/*
 * Orders ideas by change date, oldest first, in place. Each idea's secondary label is set to that
 * change date, formatted without the time of day.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import com.mimevia.tools.ideagrowr.util.MyMethods

class ChangedDateSorter: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        ideaList.sortWith(Comparator { o1, o2 -> o1.dateChanged.compareTo(o2.dateChanged) })
        for(ic in ideaList) {
            ic.secondaryLabel = MyMethods.getDateStringFromMilliseconds(ic.dateChanged.time, MyMethods.getMyDateFormatWithoutTime(context))
        }
    }

}
