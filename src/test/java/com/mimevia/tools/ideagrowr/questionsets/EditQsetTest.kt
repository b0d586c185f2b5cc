/*
 * Drives the answer screen for one question set from end to end under Robolectric. Each test seeds
 * an idea through QsetTestSupport, builds its overview and taps a set bar's edit button. It then
 * starts EditQsetActivity from the intent that the tap recorded. From there it types into the
 * answer fields, moves the activity through lifecycle states and checks three things: what the
 * screen shows, which intent it starts on leaving and which Answer rows end up stored. setUp swaps
 * in a new EditQsetController singleton before each test and tearDown releases the app, so one
 * test's drafts cannot reach another.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.answers
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.barEditButton
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.overview
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.setLines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Answering a set from the overview's set bar (EditQsetActivity + EditQsetController). */
@RunWith(RobolectricTestRunner::class)
class EditQsetTest {

    /**
     * Runs before any activity is built, so this test's EditQsetActivity works with a controller
     * bound to this test's App rather than one left from an earlier test.
     */
    @Before
    fun setUp() = QsetTestSupport.freshController()

    @After
    fun tearDown() = AppTestSupport.release()

    /**
     * Goes the way a user does. It clicks the bar's edit button, takes the intent the overview
     * recorded as started and checks that it targets EditQsetActivity. It then builds the activity
     * from exactly that intent, so the extras the overview set are the ones under test; idle()
     * lets posted work finish before callers read the views.
     */
    private fun openFromBar(overview: OverviewActivity, title: String): ActivityController<EditQsetActivity> {
        barEditButton(overview, title).performClick()
        val intent = shadowOf(overview).nextStartedActivity
        assertEquals(EditQsetActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(EditQsetActivity::class.java, intent).setup()
        AppTestSupport.idle()
        return controller
    }

    /**
     * qaViews holds one row view per shown question, in screen order; each helper looks up a view
     * inside row i.
     */
    private fun EditQsetActivity.answerField(i: Int) = qaViews[i].findViewById<EditText>(R.id.etQsetAnswer)
    private fun EditQsetActivity.questionText(i: Int) = qaViews[i].findViewById<TextView>(R.id.tvQsetQuestion).text.toString()
    private fun EditQsetActivity.madeBy() = findViewById<TextView>(R.id.tvEditQsetQuestionBy)

    @Test
    fun answerBuiltInSetKeepDraftAcrossPauseSaveAndSeeOnOverview() {
        val idea = QsetTestSupport.idea("Garden robot")
        val overview = overview(idea)
        val startup = overview.getString(R.string.qStartup)
        val controller = openFromBar(overview, startup)
        val edit = controller.get()

        // The startup set shows eight rows. Row 0 carries the Q1 question and hint, and row 2 is
        // the Q3 question, as the overview check further down confirms.
        assertEquals(8, edit.qaViews.size)
        assertEquals(edit.getString(R.string.tvQPStartupUpdQ1), edit.questionText(0))
        assertEquals(edit.getString(R.string.etQPStartupUpdQ1Hint), edit.answerField(0).hint.toString())
        assertEquals(startup, edit.supportActionBar!!.title)
        // The made-by line is the qsets_questions_by string, one space and the author name; a
        // built-in set keeps the button to the set settings hidden.
        val madeBy = edit.getString(R.string.qsets_questions_by) + " Founder2be"
        assertEquals(madeBy, edit.madeBy().text.toString())
        assertEquals(View.GONE, edit.findViewById<View>(R.id.bEditQsetToSettings).visibility)

        edit.answerField(0).setText("Weeding by hand")
        edit.answerField(2).setText("Hobby gardeners")
        // The screen goes to the background and comes back twice: the draft, hints and title stay.
        controller.pause().stop().restart().resume()
        // A pause and resume without stop covers the shorter path, where the activity is never
        // stopped.
        controller.pause().resume()
        AppTestSupport.idle()
        assertEquals("Weeding by hand", edit.answerField(0).text.toString())
        assertEquals("Hobby gardeners", edit.answerField(2).text.toString())
        assertEquals(edit.getString(R.string.etQPStartupUpdQ1Hint), edit.answerField(0).hint.toString())
        assertEquals(startup, edit.supportActionBar!!.title)
        assertEquals(madeBy, edit.madeBy().text.toString())

        // Saving finishes the screen and starts OverviewActivity with the idea's id under
        // "ideaId"; the default of -1 makes a missing extra fail the check.
        edit.findViewById<View>(R.id.bEditQsetSaveChanges).performClick()
        AppTestSupport.idle()
        assertTrue(edit.isFinishing)
        val back = shadowOf(edit).nextStartedActivity
        assertEquals(OverviewActivity::class.java.name, back.component!!.className)
        assertEquals(idea.id, back.getLongExtra("ideaId", -1))
        // The edit screen is fully torn down before the stored answers and the rebuilt overview
        // are read.
        controller.pause().stop().destroy()

        // Rows with empty text may exist, so only non-empty texts are compared, and as a set, so
        // row order does not matter.
        val stored = answers(idea).filter { it.text != "" }.map { it.text }.toSet()
        assertEquals(setOf("Weeding by hand", "Hobby gardeners"), stored)
        // The rebuilt overview lists "[title]" for a bar followed by its "question = answer" rows,
        // so the two lines after the startup bar are Q1 and Q3; the unanswered Q2 has no line
        // between them.
        val lines = setLines(Robolectric.buildActivity(OverviewActivity::class.java, back).setup().get())
        val at = lines.indexOf("[$startup]")
        assertEquals(edit.getString(R.string.tvQPStartupUpdQ1) + " = Weeding by hand", lines[at + 1])
        assertEquals(edit.getString(R.string.tvQPStartupUpdQ3) + " = Hobby gardeners", lines[at + 2])

        // Opened again, the screen shows the stored answers.
        val again = openFromBar(overview, startup).get()
        assertEquals("Weeding by hand", again.answerField(0).text.toString())
        assertEquals("", again.answerField(1).text.toString())
    }

    @Test
    fun draftSurvivesProcessRestartWithTitleAndHints() {
        val idea = QsetTestSupport.idea("Bike bell")
        val overview = overview(idea)
        val startup = overview.getString(R.string.qStartup)
        val controller = openFromBar(overview, startup)
        // The text is typed and the screen only stopped, never saved, so after the restart it can
        // come back only as a stored draft.
        controller.get().answerField(1).setText("Commuters")
        controller.pause().stop()

        // The process ends: a new App with a new controller reads the draft from the prefs.
        AppTestSupport.release()
        // The singleton is cleared and the App's controller replaced before App.onCreate runs
        // again, as a new process would do.
        QsetTestSupport.freshController()
        AppTestSupport.app().onCreate()
        // controller.intent is the intent the overview started, so the rebuilt screen opens the
        // same set for the same idea.
        val edit = Robolectric.buildActivity(EditQsetActivity::class.java, controller.intent).setup().get()
        AppTestSupport.idle()
        assertEquals("Commuters", edit.answerField(1).text.toString())
        assertEquals(edit.getString(R.string.etQPStartupUpdQ2Hint), edit.answerField(1).hint.toString())
        assertEquals(startup, edit.supportActionBar!!.title)
    }

    @Test
    fun aDraftStaysWithItsSetWhenAnotherSetIsOpened() {
        // Two ideas and two sets: the draft belongs to the Lamp startup set, while the Desk screen
        // shows the doing set.
        val lamp = QsetTestSupport.idea("Lamp")
        val o = overview(lamp)
        val first = openFromBar(o, o.getString(R.string.qStartup))
        first.get().answerField(0).setText("Dark rooms")
        // Home is pressed: the screen stays in the back stack with its draft.
        first.pause().stop()

        val desk = QsetTestSupport.idea("Desk")
        val b = openFromBar(overview(desk), o.getString(R.string.qDoing)).get()
        // The doing set shows four rows and its first field is empty, so the Lamp draft does not
        // leak into it.
        assertEquals(4, b.qaViews.size)
        assertEquals(o.getString(R.string.qDoing), b.supportActionBar!!.title)
        assertEquals(o.getString(R.string.qDoingFirstStep), b.questionText(0))
        assertEquals("", b.answerField(0).text.toString())
        b.answerField(0).setText("Measure the desk")
        // Saves through the menu item. Lamp's answers stay all empty afterwards, so the stopped
        // screen's draft was not stored along with Desk's.
        shadowOf(b).clickMenuItem(R.id.action_save)
        assertEquals(listOf("Measure the desk"), answers(desk).map { it.text }.filter { it != "" })
        assertTrue(answers(lamp).all { it.text == "" })
    }

    @Test
    fun backWithChangesAsksAndNoLeavesWithoutSaving() {
        val idea = QsetTestSupport.idea("Tea timer")
        val overview = overview(idea)
        val doing = overview.getString(R.string.qDoing)

        // Back without changes leaves at once.
        val plain = openFromBar(overview, doing).get()
        // With nothing typed, back finishes at once and returns to the overview with no dialog.
        plain.onBackPressed()
        assertTrue(plain.isFinishing)
        assertEquals(OverviewActivity::class.java.name, shadowOf(plain).nextStartedActivity.component!!.className)

        val controller = openFromBar(overview, doing)
        val edit = controller.get()
        edit.answerField(0).setText("Buy a kettle")
        edit.onBackPressed()
        // With a change, back shows an AlertDialog and keeps the screen open; the negative button
        // then leaves without saving.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(edit.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppTestSupport.idle()
        assertTrue(edit.isFinishing)
        val back: Intent = shadowOf(edit).nextStartedActivity
        assertEquals(idea.id, back.getLongExtra("ideaId", -1))
        controller.pause().stop().destroy()
        // All of the idea's answers are still empty after the destroy, so neither the No path nor
        // the teardown stored the typed text.
        assertTrue(answers(idea).all { it.text == "" })

        // With Yes the answers are saved.
        val second = openFromBar(overview, doing)
        // The reopened screen starts empty: the text dropped with No did not survive as a draft.
        assertEquals("", second.get().answerField(0).text.toString())
        second.get().answerField(0).setText("Buy a kettle")
        second.get().onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button saves the answers and then finishes the screen.
        AppTestSupport.idle()
        assertTrue(second.get().isFinishing)
        assertEquals(listOf("Buy a kettle"), answers(idea).map { it.text }.filter { it != "" })
    }

    @Test
    fun ownSetShowsOnlyItsQuestionsAndLeadsToManageSets() {
        val idea = QsetTestSupport.idea("Rain app")
        val overview = overview(idea)
        val edit = openFromBar(overview, overview.getString(R.string.qYourOwnQs)).get()
        // The user set holds eight questions, seven of them empty: only the filled one is shown.
        assertEquals(1, edit.qaViews.size)
        // The one row shown carries the bThirdToSettings text as its question.
        assertEquals(edit.getString(R.string.bThirdToSettings), edit.questionText(0))
        // An own set hides the made-by line and shows the settings button, which starts
        // ManageOwnSetsActivity.
        assertEquals(View.GONE, edit.madeBy().visibility)
        val toSettings = edit.findViewById<View>(R.id.bEditQsetToSettings)
        assertEquals(View.VISIBLE, toSettings.visibility)
        toSettings.performClick()
        assertEquals(ManageOwnSetsActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
    }
}
