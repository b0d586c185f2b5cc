/*
 * Drives SettingsActivity through Robolectric and checks that each choice is stored and takes
 * effect beyond the settings screen. A language choice restarts the screen and reaches later
 * activities, and ticked default sets decide which links new ideas get as active or passive. The
 * date format reaches the overview and the notes list, and two buttons open the own-sets and
 * own-perspectives screens. Dialogs are reached by clicking a button, idling the looper and taking
 * the latest shown dialog, so pick() must follow the dialogOf() call that opened that dialog.
 */
package com.mimevia.tools.ideagrowr.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.perspectives.ManageOwnPerspectivesActivity
import com.mimevia.tools.ideagrowr.questionsets.ManageOwnSetsActivity
import com.mimevia.tools.ideagrowr.settings.SettingsActivity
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Settings: language, default question sets, date format, own sets and perspectives. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = AppTestSupport.app()
    /**
     * Default locale captured before each test; tearDown puts it back so a language picked in one
     * test does not carry over to the next.
     */
    private lateinit var locale: Locale

    @Before
    fun setUp() {
        locale = Locale.getDefault()
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        // Cleared so the real-spinner behaviour switched on in the date-format test does not reach
        // other tests.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        AppTestSupport.release()
    }

    /**
     * Builds and fully starts a SettingsActivity; the language test passes the restart intent
     * taken from the finished screen instead of a fresh one.
     */
    private fun settings(intent: Intent = Intent(app, SettingsActivity::class.java)) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /** Clicks a settings button and returns the dialog it shows. */
    private fun dialogOf(activity: SettingsActivity, button: Int): AlertDialog {
        activity.findViewById<Button>(button).performClick()
        AppTestSupport.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Taps row position of a list dialog, then idles so what the choice triggers (saving,
     * restarting) has run before the assertions.
     */
    private fun pick(dialog: AlertDialog, position: Int) {
        dialog.listView.performItemClick(null, position, position.toLong())
        AppTestSupport.idle()
    }

    @Test
    fun languageChoiceIsStoredShownAndApplied() {
        val activity = settings()
        val dialog = dialogOf(activity, R.id.bSettingsSetLanguage)
        // 12 language entries are offered; position 2 is Dutch, as the stored value below shows.
        assertEquals(12, dialog.listView.adapter.count)
        pick(dialog, 2)
        assertEquals("Dutch", AppStatus.getLanguage())
        // A new language finishes the screen and starts it again; the intent it started is used to
        // build the restarted screen.
        assertTrue(activity.isFinishing)

        val restarted = settings(shadowOf(activity).nextStartedActivity)
        val button = restarted.findViewById<Button>(R.id.bSettingsSetLanguage)
        assertEquals(app.getString(R.string.rbSettingsLanguageDutch), button.text.toString())
        // Both the restarted settings screen and a freshly built MainActivity must use the "nl"
        // locale, so the choice applies app-wide.
        assertEquals("nl", restarted.resources.configuration.locale.language)
        assertEquals("nl", Robolectric.buildActivity(MainActivity::class.java).setup().get().resources.configuration.locale.language)

        // Picking the language already chosen does not restart the screen.
        pick(dialogOf(restarted, R.id.bSettingsSetLanguage), 2)
        assertFalse(restarted.isFinishing)
    }

    @Test
    fun tickedSetsBecomeDefaultForIdeasCreatedAfterwards() {
        MainTestKit.typeIdea(Intent(app, CreateIdeaActivity::class.java), "Garden robot", "")
        val activity = settings()
        // Dialog positions are taken from getAllByName's order, which the test expects to match
        // the order of the dialog's list.
        val sets = Qset.getAllByName()
        val untick = sets.filter { it.name == "qSilly" || it.name == "qBusiness" }.map { sets.indexOf(it) }

        // Cancel keeps the defaults.
        val cancelled = dialogOf(activity, R.id.bSettingsManageDefaults)
        // Tapping a row toggles its tick; cancelling afterwards must leave every set default.
        pick(cancelled, untick[0])
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(0, Qset.getNonDefaultQsets().size)

        val dialog = dialogOf(activity, R.id.bSettingsManageDefaults)
        // 8 sets are listed; unticking qSilly and qBusiness and pressing OK makes exactly those
        // two non-default.
        assertEquals(8, dialog.listView.adapter.count)
        untick.forEach { pick(dialog, it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        assertEquals(setOf("qBusiness", "qSilly"), Qset.getNonDefaultQsets().map { it.name }.toSet())

        MainTestKit.typeIdea(Intent(app, CreateIdeaActivity::class.java), "Solar kite", "")
        // Links of the idea with the given name. Garden robot was made before the change, so all
        // its links stay active, while Solar kite gets qBusiness and qSilly as passive.
        fun links(name: String) = Select().from(IdeaQset::class.java)
            .where("idea = ?", Idea.getAllIdeas().first { it.name == name }).execute<IdeaQset>()
        assertTrue(links("Garden robot").all { it.status == "active" })
        val kite = links("Solar kite")
        assertEquals(8, kite.size)
        kite.forEach { assertEquals(it.qset.name, if (it.qset.name in setOf("qBusiness", "qSilly")) "passive" else "active", it.status) }
    }

    @Test
    fun chosenDateFormatShowsOnButtonOverviewAndNotesList() {
        // One hour (3,600,000 ms) past the start of 5 March 2024, so both the idea and its note
        // carry that day.
        val day = SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05")!!.time + 3_600_000
        val idea = MainTestKit.idea("Garden robot", day)
        MainTestKit.note(idea, "Buy a motor", day)
        val activity = settings()
        val button = activity.findViewById<Button>(R.id.bSettingsDateFormat)
        val label = app.getString(R.string.bSettingsDateFormat)
        // Before any choice the button shows today's date in the dd-MM-yyyy format.
        assertEquals("$label: " + SimpleDateFormat("dd-MM-yyyy").format(Date()), button.text.toString())

        // Position 2 is yyyy-MM-dd; the choice is stored under dateFormatOption and the button
        // label is refreshed at once.
        pick(dialogOf(activity, R.id.bSettingsDateFormat), 2)
        assertEquals("yyyy-MM-dd", PreferenceManager.getDefaultSharedPreferences(app).getString("dateFormatOption", null))
        assertEquals("$label: " + SimpleDateFormat("yyyy-MM-dd").format(Date()), button.text.toString())

        val overview = Robolectric.buildActivity(OverviewActivity::class.java,
            Intent(app, OverviewActivity::class.java).putExtra("ideaId", idea.id)).setup().get()
        assertEquals("2024-03-05", overview.findViewById<TextView>(R.id.tvOverviewCoreDateCreated).text.toString())
        // A device's spinner calls its listener only when the selection changes; Robolectric's, by default, on every call.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val notes = Robolectric.buildActivity(AllNotesActivity::class.java,
            Intent(app, AllNotesActivity::class.java).putExtra("ideaId", idea.id)).setup().get()
        AppTestSupport.idle()
        // The failure message lists every visible text so a miss shows what the notes list
        // rendered; only views with id tvNoteDateChanged are searched for the date.
        assertTrue(AppTestSupport.visibleTexts(notes).toString(), textsWithId(notes.window.decorView, R.id.tvNoteDateChanged).contains("2024-03-05"))
    }

    /**
     * Depth-first walk of the view tree collecting the texts of TextViews whose id matches;
     * ViewGroups are searched through their children and other views give nothing.
     */
    private fun textsWithId(view: View, id: Int): List<String> = when {
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { textsWithId(view.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test
    fun ownSetsAndOwnPerspectivesButtonsOpenTheirScreens() {
        val activity = settings()
        activity.findViewById<Button>(R.id.bSettingsManageOwn).performClick()
        // Each click records the intent started; building that activity from it checks the screen
        // can be set up without throwing.
        val sets = shadowOf(activity).nextStartedActivity
        assertEquals(ManageOwnSetsActivity::class.java.name, sets.component!!.className)
        Robolectric.buildActivity(ManageOwnSetsActivity::class.java, sets).setup()
        activity.findViewById<Button>(R.id.bSettingsManageOwnPerspectives).performClick()
        val perspectives = shadowOf(activity).nextStartedActivity
        assertEquals(ManageOwnPerspectivesActivity::class.java.name, perspectives.component!!.className)
        Robolectric.buildActivity(ManageOwnPerspectivesActivity::class.java, perspectives).setup()
    }
}
