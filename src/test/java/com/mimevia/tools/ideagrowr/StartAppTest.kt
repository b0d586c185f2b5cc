/*
 * Robolectric tests of starting the app. The first test resolves the launcher activity from the
 * manifest, sets it up, prints its visible texts, and renders it to a PNG before checking the
 * welcome state. The second test checks that the built-in question sets were stored once with
 * resolvable texts, and that a second App.onCreate adds none. After each test the App is
 * unregistered from the shared EventBus.
 */
package com.mimevia.tools.ideagrowr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Start and the main screen in its welcome state; `mvn test -Dtest=StartAppTest` starts the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @After
    fun tearDown() = AppTestSupport.release()

    @Test
    fun launcherOpensMainScreenInWelcomeState() {
        val app = AppTestSupport.app()
        // Going through the package's launch intent tests whichever activity the manifest declares
        // as launcher, not a hard-coded class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs the main looper's queued tasks, so work posted during setup finishes before the
        // screen is read.
        AppTestSupport.idle()

        val texts = AppTestSupport.visibleTexts(activity)
        println("Screen of ${activityClass.simpleName}:")
        texts.forEach { println("  $it") }
        val root = activity.window.decorView
        // The decor view must already be laid out; a zero width or height would make createBitmap
        // throw. NATIVE graphics mode lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screens/main.png")
        // The path is relative to the working directory, so the folder is created under target
        // when it is missing.
        png.parentFile!!.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")

        // With no ideas stored, the welcome state shows the create-first-idea button and hides the
        // all-ideas button.
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.bCreateFirstIdea).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.bMainAllIdeas).visibility)
        assertTrue(texts.contains(app.getString(R.string.tvMainTitle)))
    }

    @Test
    fun firstStartSeedsTheSetsOnceAndTheirTextsResolve() {
        val app = AppTestSupport.app()
        val sets = Select().from(Qset::class.java).execute<Qset>()
        // Eight sets in all, seven of them provided by the app.
        assertEquals(8, sets.size)
        assertEquals(7, sets.count { it.providedByApp })
        for (set in sets.filter { it.providedByApp }) {
            // getIdentifier returns 0 when no string resource has that name, so each app set's
            // name must be a string key.
            assertTrue(set.name, app.resources.getIdentifier(set.name, "string", app.packageName) != 0)
            val questions = Select().from(Question::class.java).where("parentQset = ?", set).execute<Question>()
            assertTrue(set.name, questions.isNotEmpty())
            for (q in questions) {
                val id = app.resources.getIdentifier(q.questionLabel, "string", app.packageName)
                // Each question label must name a string resource whose text is not blank.
                assertTrue(q.questionLabel, app.resources.getText(id).isNotBlank())
            }
        }
        assertEquals(1, AppStatus.getDidQsetStatusUpdate())

        // A second start finds the sets and seeds nothing more.
        AppTestSupport.release()
        // The same App instance runs onCreate again. Unregistering it from the EventBus first
        // keeps the state as at a fresh start.
        app.onCreate()
        // Still eight after the second start, so seeding is skipped when the sets exist.
        assertEquals(8, Select().from(Qset::class.java).count())
    }
}
