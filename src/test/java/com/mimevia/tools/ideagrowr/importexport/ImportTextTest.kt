/*
 * Pastes text into the import-from-text screen and checks both the confirmation dialog and the
 * ideas stored afterwards. openImportFromText reaches the screen through the button on the
 * import/export screen and opens the intent that the click started. paste types the text, presses
 * import and idles. dialog reads the title and message of the latest dialog and, by default,
 * confirms it. One test feeds the app's own text export back in after freshApp; the other uses an
 * older format with repeated names and a notes section.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.util.Exporter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Importing ideas from pasted text, reached from the import/export screen. */
@RunWith(RobolectricTestRunner::class)
class ImportTextTest {

    @After
    fun tearDown() = IoTestSupport.closeScreens()

    private fun openImportFromText(): ImportFromTextActivity {
        val screen = IoTestSupport.open(ImportExportActivity::class.java)
        screen.findViewById<Button>(R.id.bToImportFromText).performClick()
        // Passing on the intent the button started keeps whatever extras the button put in it.
        return IoTestSupport.open(ImportFromTextActivity::class.java, shadowOf(screen).nextStartedActivity)
    }

    private fun paste(activity: ImportFromTextActivity, text: String) {
        activity.findViewById<EditText>(R.id.etImport).setText(text)
        activity.findViewById<Button>(R.id.bImport).performClick()
        AppTestSupport.idle()
    }

    /** Title and message of the dialog on screen; pressing its import button if [import]. */
    private fun dialog(import: Boolean = true): Pair<String, String> {
        // The cast needs the AppCompat AlertDialog, because its title view is read by the
        // appcompat id.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() to
            d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Without this click the dialog stays open and nothing is imported.
        if (import) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        return shown
    }

    /**
     * Gives one list of note texts for each idea with that name, so repeated names give several
     * lists.
     */
    private fun notes(name: String) = Idea.getAllIdeas().filter { it.name == name }.map { it.answers.map { a -> a.text } }

    @Test
    fun textOfTheTextExportIsImportedWithItsNotesAndEmptyTextGivesTheToast() {
        IoTestSupport.makeIdeas()
        // The text is taken straight from Exporter before freshApp empties the store, so it still
        // names all three ideas.
        val text = runBlocking { Exporter.exportAllIdeasText(AppTestSupport.app()) }.getStringExtra(Intent.EXTRA_TEXT)!!
        IoTestSupport.freshApp()
        val activity = openImportFromText()

        // Empty text only shows a toast and opens no dialog.
        paste(activity, "")
        assertEquals(activity.getString(R.string.toastImportPasteText), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        paste(activity, text)
        assertEquals("Ideas found (3)" to "First: Bakery\nLast: Zoo", dialog())
        // After the import, the screen opens the all-ideas screen.
        assertEquals(AllIdeasActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("Bakery", "Garden", "Zoo"), Idea.getAllIdeas().map { it.name })
        assertEquals(listOf("Bread at night", "Grow herbs on the roof", ""), Idea.getAllIdeas().map { it.description })
        assertTrue(notes("Bakery")[0].single().endsWith("\nSourdough only"))
        val garden = notes("Garden")[0]
        assertTrue(garden.toString(), garden.any { it.endsWith("\nAsk the neighbours first") } && garden.any { it.endsWith("\nThe roof") })
        // Neither the notes header nor blank lines of the text may turn into notes.
        assertTrue(garden.toString(), garden.none { it.isBlank() || it.contains("NOTES") })
        assertEquals(listOf(emptyList<String>()), notes("Zoo"))
        // Every imported idea must also get at least one IdeaQset row.
        assertTrue(Idea.getAllIdeas().all { idea -> Select().from(IdeaQset::class.java).where("idea = ?", idea.id).count() > 0 })

        // Back on the screen, another text brings only its own ideas.
        paste(activity, ">> Kiosk\n\nCoffee by the station\nChanged: 14-03-2015\n\n")
        assertEquals("Ideas found (1)" to "First: Kiosk\nLast: Kiosk", dialog())
        // Kiosk joins the three ideas already stored, and the names come back sorted.
        assertEquals(listOf("Bakery", "Garden", "Kiosk", "Zoo"), Idea.getAllIdeas().map { it.name })
    }

    @Test
    fun olderTextFormatNamesTheDoublesAndAsksBeforeAddingAKnownName() {
        IoTestSupport.makeIdeas()
        val activity = openImportFromText()
        paste(activity, "Idea Growr\n\n>> Garden\n\nGrow herbs on the roof\nChanged: 12-03-2015\n\n" +
            "> What is the first step you can take?\nEveryone who cooks\n\n> Status: Serious\n\n-----------------------\n\n" +
            ">> Kiosk\n\nCoffee by the station\nChanged: 14-03-2015\n\n-----------------------\n\n" +
            ">> Kiosk\n\nTea by the station\nChanged: 15-03-2015\n\n-----------------------\n\n" +
            "NOTES\n\n> Note for: Kiosk\nChanged: 16-03-2015\nCreated: 16-03-2015\n\nOpen at six\n\n")

        assertEquals("Ideas found (3). Some of them share a name." to "First: Garden\nLast: Kiosk\nSame name: Kiosk", dialog())
        // Confirming the first dialog raises a second one about a name that is already stored;
        // confirming that too imports everything, duplicates included.
        assertEquals(activity.getString(R.string.dialogImportTitleMultipleIdeas), dialog().first)
        assertEquals(listOf("Bakery", "Garden", "Garden", "Kiosk", "Kiosk", "Zoo"), Idea.getAllIdeas().map { it.name })
        // The highest id picks the Garden that was just imported over the one makeIdeas made.
        val imported = Idea.getAllIdeas().filter { it.name == "Garden" }.maxBy { it.id }
        assertEquals("Grow herbs on the roof", imported.description)
        // The status line is not stored as an answer; only the question with its reply is.
        assertEquals(listOf("> What is the first step you can take?\nEveryone who cooks"), imported.answers.map { it.text })
        // The note goes to one Kiosk only, and the other Kiosk has no notes.
        assertEquals(listOf(listOf("Open at six"), emptyList()), notes("Kiosk"))

        // A note block cut off after its Changed line brings its idea without that note.
        paste(activity, ">> Mill\n\nFlour by the river\nChanged: 14-03-2015\n\nNOTES\n\n> Note for: Mill\nChanged: 16-03-2015")
        assertEquals("Ideas found (1)" to "First: Mill\nLast: Mill", dialog())
        assertEquals(listOf(emptyList<String>()), notes("Mill"))
    }
}
