/*
 * Shared helpers for the ideas and perspectives tests: setUp prepares the app before each test,
 * start builds an activity to its resumed state, and started and follow read the intent an
 * activity launched and optionally open it. The remaining helpers store ideas, perspectives and
 * label values straight in the database so a test can begin from a known state. setUp has to run
 * before any activity is started, since it replaces the controllers the activities use.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.idea.UpdateCoreController
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.Date
import java.util.concurrent.Executor

/** Helpers of the ideas and perspectives tests. */
object IdeasKit {

    /** AsyncTasks (AllIdeasController) run at once on the calling thread; singletons of other tests are reset. */
    fun setUp() {
        // The executor runs each task at once on the calling thread, so results are in place when
        // the click that queued them returns.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        AppTestSupport.startProviders()
        // The controllers are process-wide singletons: give this test's App fresh ones.
        for (cls in listOf(AllIdeasController::class.java, UpdateCoreController::class.java))
            // The field is static, so set takes null as its receiver; clearing it lets
            // initControllers build new instances.
            cls.getDeclaredField("myInstance").apply { isAccessible = true }.set(null, null)
        App::class.java.getDeclaredMethod("initControllers").apply { isAccessible = true }.invoke(AppTestSupport.app())
    }

    /**
     * setup() runs create, start, resume and makes the window visible; idle then drains the main
     * looper so posted work has finished.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(AppTestSupport.app(), cls)): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        AppTestSupport.idle()
        return controller
    }

    fun forIdea(cls: Class<*>, idea: Idea): Intent = Intent(AppTestSupport.app(), cls).putExtra("ideaId", idea.id)

    /** The intent [from] started last, checked to open [cls]. */
    fun started(from: Activity, cls: Class<*>): Intent {
        // nextStartedActivity removes the intent from the queue, so each intent can be checked
        // once; an implicit intent fails the !! check.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    /** The activity that [from] started last, checked to be of [cls], started as the app would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> = start(cls, started(from, cls))

    /**
     * A created time of 0 keeps the dates that Idea sets itself; the change date defaults to the
     * creation date.
     */
    fun idea(name: String, description: String = "", created: Long = 0, changed: Long = created,
             star: Boolean = false): Idea {
        val idea = Idea(name, description)
        if (created != 0L) { idea.dateCreated = Date(created); idea.dateChanged = Date(changed) }
        if (star) idea.highlight = "star"
        idea.save()
        return idea
    }

    fun perspective(name: String, vararg labels: String): Perspective {
        val p = Perspective(name, "", "", false, true, false, "TYPE_GROUPING")
        p.save()
        for (l in labels) PerspectiveLabel(p, l, 1).save()
        return p
    }

    /**
     * first throws if the perspective has no label of that name.
     */
    fun setLabel(idea: Idea, perspective: Perspective, label: String) =
        IdeaPerspectiveValue(perspective.labels.first { it.name == label }, idea).save()

    fun menu(activity: AppCompatActivity, id: Int) {
        // Clicks the options menu item, then drains posted work so its result is visible.
        shadowOf(activity).clickMenuItem(id)
        AppTestSupport.idle()
    }
}
