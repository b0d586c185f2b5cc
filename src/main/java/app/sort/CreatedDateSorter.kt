/*
 * Orders ideas by creation date, oldest first, in place. Each idea's secondary label is set to
 * that creation date, formatted without the time of day.
 */
package app.sort

import android.content.Context
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import com.mimevia.tools.ideagrowr.util.MyMethods

class CreatedDateSorter: IdeaSorter {
    override fun sort(ideaList: java.util.ArrayList<AllIdeasController.IdeaContent>, perspective: Perspective?, context: Context) {
        ideaList.sortWith(Comparator { o1, o2 -> o1.dateCreated.compareTo(o2.dateCreated) })
        for(ic in ideaList) {
            ic.secondaryLabel = MyMethods.getDateStringFromMilliseconds(ic.dateCreated.time, MyMethods.getMyDateFormatWithoutTime(context))
        }
    }

}
