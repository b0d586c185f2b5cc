/*
 * Creates a 4x1 CreateIdeaAllWidget through Robolectric's AppWidgetManager shadow and follows its
 * idea count as ideas come and go. The count starts at "0", and each of four click targets must
 * start its own screen. The count rises after ideas are created from MainActivity and from the
 * widget's own create-idea intent. It falls again after one idea is deleted through the overview
 * menu and DeleteIdeaActivity.
 */
package com.mimevia.tools.ideagrowr.main

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.idea.DeleteIdeaActivity
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.widgets.CreateIdeaAllWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 4x1 widget: idea count, four click targets, refreshed by creating and deleting ideas. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app get() = AppTestSupport.app()

    @After
    fun tearDown() = AppTestSupport.release()

    @Test
    fun widgetCountsIdeasOpensFourScreensAndFollowsCreateAndDelete() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(CreateIdeaAllWidget::class.java, R.layout.widget_4_1)
        // Looks the view up in the widget by id on each call rather than holding it.
        fun view(id: Int): View = widgets.getViewFor(widgetId).findViewById(id)
        assertEquals("0", (view(R.id.icWidgetAllIdeas) as TextView).text.toString())

        val targets = linkedMapOf(R.id.icWidgetMain to MainActivity::class.java, R.id.icWidgetCreateNote to CreateNoteActivity::class.java,
            R.id.icWidgetAllIdeas to AllIdeasActivity::class.java, R.id.icWidgetCreateIdea to CreateIdeaActivity::class.java)
        // Clicks each target in insertion order, checks the started screen and keeps each intent;
        // the last one kept, for CreateIdeaActivity, is reused below to create the second idea.
        val opened = targets.map { (target, screen) ->
            view(target).performClick()
            shadowOf(app).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.bCreateFirstIdea).performClick()
        MainTestKit.typeIdea(shadowOf(main).nextStartedActivity, "Garden robot", "")
        assertEquals("1", (view(R.id.icWidgetAllIdeas) as TextView).text.toString())
        // Creating an idea through the widget's own intent must raise the count to 2, as creating
        // from the main screen raised it to 1.
        MainTestKit.typeIdea(opened.last(), "Solar kite", "")
        assertEquals("2", (view(R.id.icWidgetAllIdeas) as TextView).text.toString())

        val robot = Idea.getAllIdeas().first { it.name == "Garden robot" }
        val overview = Robolectric.buildActivity(OverviewActivity::class.java,
            android.content.Intent(app, OverviewActivity::class.java).putExtra("ideaId", robot.id)).setup().get()
        shadowOf(overview).clickMenuItem(R.id.action_deleteIdea)
        val toDelete = shadowOf(overview).nextStartedActivity
        val delete = Robolectric.buildActivity(DeleteIdeaActivity::class.java, toDelete).setup().get()
        delete.findViewById<Button>(R.id.bDeleteIdeaForever).performClick()
        // Idles so queued work from the delete click has run before the count checks.
        AppTestSupport.idle()
        assertEquals(1, Idea.countIdeas())
        assertEquals("1", (view(R.id.icWidgetAllIdeas) as TextView).text.toString())
    }
}
