package com.mimevia.tools.ideagrowr.questionsets

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import org.robolectric.Robolectric

/** Helpers for the question-set tests. */
object QsetTestSupport {

    /**
     * The controller singleton of a previous test still holds that test's App; one process has
     * only one App, so the test's App gets a controller of its own, as at a process start.
     */
    fun freshController() {
        val field = EditQsetController::class.java.getDeclaredField("myInstance")
        field.isAccessible = true
        field.set(null, null)
        val appField = App::class.java.getDeclaredField("editQsetController")
        appField.isAccessible = true
        appField.set(AppTestSupport.app(), EditQsetController.getInstance(AppTestSupport.app()))
    }

    /** An idea as CreateIdeaActivity stores it: saved, then linked to every set. */
    fun idea(name: String): Idea {
        val idea = Idea(name, "About $name")
        idea.save()
        Qset.addAllToIdea(idea)
        return idea
    }

    fun set(resName: String): Qset =
        Select().from(Qset::class.java).where("name = ?", resName).executeSingle()

    fun link(idea: Idea, qset: Qset): IdeaQset =
        Select().from(IdeaQset::class.java).where("idea = ?", idea.id).where("qset = ?", qset.id).executeSingle()

    fun answers(idea: Idea): List<Answer> =
        Select().from(Answer::class.java).where("parentIdea = ?", idea.id).execute()

    fun overview(idea: Idea): OverviewActivity {
        val intent = Intent(AppTestSupport.app(), OverviewActivity::class.java).putExtra("ideaId", idea.id)
        val activity = Robolectric.buildActivity(OverviewActivity::class.java, intent).setup().get()
        AppTestSupport.idle()
        return activity
    }

    /** The overview's set area as lines: "[Set title]" for a bar, "question = answer" for a row. */
    fun setLines(overview: OverviewActivity): List<String> {
        val lay = overview.findViewById<ViewGroup>(R.id.layQsets)
        return (0 until lay.childCount).map { lay.getChildAt(it) }.map { row ->
            val title = row.findViewById<TextView>(R.id.tvOverviewQsetTitle)
            if (title != null) "[${title.text}]"
            else row.findViewById<TextView>(R.id.tvOverviewQuestion).text.toString() + " = " +
                    row.findViewById<TextView>(R.id.tvOverviewAnswer).text
        }
    }

    /** The edit button of the bar with this title. */
    fun barEditButton(overview: OverviewActivity, title: String): View {
        val lay = overview.findViewById<ViewGroup>(R.id.layQsets)
        val bar = (0 until lay.childCount).map { lay.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvOverviewQsetTitle)?.text == title }
        return bar.findViewById(R.id.bOverviewQsetEditButton)
    }

    fun <T : View> views(root: View, type: Class<T>, id: Int): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            if (v.id == id && type.isInstance(v)) found.add(type.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    fun string(activity: Activity, name: String): String =
        activity.getString(activity.resources.getIdentifier(name, "string", activity.packageName))
}
