/*
 * Exercises the zip import of the import/export screen end to end under Robolectric. Each test
 * makes sample ideas, exports them with Exporter into a zip under the cache folder, and clears or
 * changes the database. It then feeds that zip back through a faked GetContent result, answers the
 * dialogs it finds by fragment tag, and compares the database and media folder with what was there
 * before. The helpers must run in a fixed order: pickZip delivers the file and waits for the first
 * dialog, dialog polls for any later one, and waitForImport waits on the closing toast.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.importexport.IoTestSupport.waitFor
import com.mimevia.tools.ideagrowr.util.Exporter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Importing ideas from a zip picked with GetContent, on the import/export screen. */
@RunWith(RobolectricTestRunner::class)
class ImportZipTest {

    /**
     * Before each test this registers the DownloadsStore provider under the MediaStore authority,
     * together with the providers AppTestSupport.startProviders gives.
     */
    @Before
    fun setUp() = IoTestSupport.DownloadsStore.install()

    /**
     * Pauses, stops and destroys every screen opened through IoTestSupport.open, then releases
     * AppTestSupport, so no activity outlives its test.
     */
    @After
    fun tearDown() = IoTestSupport.closeScreens()

    /**
     * Opening through IoTestSupport.open records the controller, so tearDown closes this screen.
     */
    private fun openImportExport() = IoTestSupport.open(ImportExportActivity::class.java)

    /** The zip the export of all ideas makes of the ideas in the app. */
    private fun exportedZip(): File {
        // exportAllIdeas is a suspend call; runBlocking waits for the share intent it returns, and
        // idle then runs any main-looper work the export posted.
        val send = runBlocking { Exporter.exportAllIdeas(AppTestSupport.app()) }
        AppTestSupport.idle()
        // The zip is looked up as cacheDir/zips/<last path segment of EXTRA_STREAM>; the !! fails
        // the test when the intent carries no stream.
        return File(AppTestSupport.app().cacheDir, "zips/" + send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    /** Picks the zip as the file picker answers GetContent, and returns the dialog the import shows. */
    private fun pickZip(activity: ImportExportActivity, zip: File): AlertDialog {
        // The click starts GetContent for a result, and nextStartedActivityForResult takes that
        // request from the shadow's queue, so it must be read before anything else is started.
        activity.findViewById<Button>(R.id.bToImportFromZip).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("application/zip", request.intent.type)
        // Answers the request as a picker would, with RESULT_OK and a file Uri as data; the import
        // then unzips off the main thread, which is why the dialog is waited for instead of read
        // at once.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        return dialog(activity, "zipImportDialog")
    }

    /**
     * Polls until the fragment with this tag is added and its dialog shows, then casts; a dialog
     * that is no AlertDialog throws. Tags are used exactly as the screen spells them.
     */
    private fun dialog(activity: ImportExportActivity, tag: String): AlertDialog {
        waitFor(tag) { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun waitForImport() {
        // Completion is seen only through the toast text. Tests that import twice reset
        // ShadowToast first, or the toast left from the earlier import would end this wait at
        // once.
        waitFor("the import") { ShadowToast.getTextOfLatestToast() == "Ideas are imported" }
    }

    /** Name, description, dates, star, status and the notes/answers (text, type, question, dates, files) of each idea. */
    private fun snapshot(): List<String> = Idea.getAllIdeas().map { idea ->
        listOf(idea.name, idea.description, idea.dateCreated.time, idea.dateChanged.time, idea.highlight, idea.status,
            idea.answers.map { a -> listOf(a.text, a.type, a.relatedQuestion?.questionLabel, a.dateCreated.time, a.dateChanged.time,
                a.pictureFilename, a.width, a.height) }.sortedBy { it.toString() }).toString()
    }

    @Test
    fun zipOfAllIdeasGivesBackTheSameIdeasInAFreshApp() {
        // Makes Garden, Bakery and Zoo; the snapshot is taken before export, and the media folder
        // is kept as a File because freshApp empties it.
        IoTestSupport.makeIdeas()
        val before = snapshot()
        val media = AppTestSupport.app().getDir("media", Context.MODE_PRIVATE)
        val zip = exportedZip()
        // Deletes every Answer, IdeaQset and Idea row and each media file. The zip in the cache
        // stays, so the asserts below can only pass if the import restores them.
        IoTestSupport.freshApp()

        val main = IoTestSupport.open(MainActivity::class.java)
        val toImportExport = main.findViewById<Button>(R.id.bToImportExportShare)
        toImportExport.performClick()
        // The main screen's button only queues the intent in the shadow; Robolectric does not
        // launch it, so the test opens the import/export screen itself.
        assertEquals(ImportExportActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val activity = openImportExport()
        val found = pickZip(activity, zip)
        // Three ideas came from makeIdeas; only the start of the title is checked, and the whole
        // title is the failure message.
        assertTrue(shadowOf(found).title.toString(), shadowOf(found).title.startsWith("Found 3 ideas, exported "))
        // Item 0 takes every idea in the zip; with no known names in the app, no further dialog
        // comes before the toast.
        shadowOf(found).clickOnItem(0)
        waitForImport()

        // The snapshot lists ideas in getAllIdeas order with sorted notes, so equality also needs
        // the same idea order.
        assertEquals(before, snapshot())
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), File(media, "roof.png").readBytes())
        assertArrayEquals(byteArrayOf(9, 8, 7), File(media, "memo.amr").readBytes())
        // Each imported idea must be linked to at least one set again through an IdeaQset row.
        assertTrue(Idea.getAllIdeas().all { idea -> Select().from(IdeaQset::class.java).where("idea = ?", idea.id).count() > 0 })
    }

    /**
     * Gives one sorted list of note texts per idea with that name, so two ideas of one name give
     * two lists.
     */
    private fun answerTexts(name: String) = Idea.getAllIdeas().filter { it.name == name }.map { idea -> idea.answers.map { it.text }.sorted() }

    @Test
    fun knownNamesAreSkippedMergedOrAddedAsChosenAndASelectionImportsOnlyThoseIdeas() {
        IoTestSupport.makeIdeas()
        val bakery = Idea.getAllIdeas().first { it.name == "Bakery" }
        // A set opened and left unanswered keeps an empty answer per question.
        Answer(bakery, Question.loadLabelled().first { it.qset.providedByApp }, "").save()
        // The zip is made while Bakery still exists with its empty answer. Bakery is then deleted,
        // so the app knows only Garden and Zoo.
        val zip = exportedZip()
        // Bakery's answers are deleted before Bakery itself.
        bakery.answers.forEach { it.delete() }
        bakery.delete()
        val activity = openImportExport()

        // Select Bakery and Garden; Garden is known and skipped, so only Bakery comes in.
        shadowOf(pickZip(activity, zip)).clickOnItem(1)
        // Item 1 of the found dialog leads to this selection dialog, which lists the zip's ideas
        // as Bakery, Garden, Zoo.
        val select = dialog(activity, "selectIdeasToImportDialog")
        assertEquals(listOf("Bakery", "Garden", "Zoo"), (0 until select.listView.adapter.count).map { select.listView.adapter.getItem(it).toString() })
        // Checks Bakery (0) and Garden (1); Zoo stays unchecked.
        shadowOf(select).clickOnItem(0)
        shadowOf(select).clickOnItem(1)
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the positive click's work post the dialog about known names.
        AppTestSupport.idle()
        val known = dialog(activity, "knownIdeasImpoertDialog")
        // The options come in the order add all as new (0), merge (1), skip (2), which the clicks
        // below rely on.
        assertEquals(listOf(R.string.dialogOptionKnownIdeasAll, R.string.dialogOptionKnownIdeasMerge, R.string.dialogOptionKnownIdeasSkip).map { activity.getString(it) },
            (0 until known.listView.adapter.count).map { known.listView.adapter.getItem(it).toString() })
        // Resets the toast so waitForImport waits for this import's toast.
        ShadowToast.reset()
        shadowOf(known).clickOnItem(2)
        waitForImport()
        // Garden was skipped and Zoo was not chosen, so each name appears once; only Bakery was
        // added.
        assertEquals(listOf("Bakery", "Garden", "Zoo"), Idea.getAllIdeas().map { it.name })
        // Bakery came in with its empty answer and its note, but not its description as a note.
        assertEquals(listOf(listOf("", "Sourdough only")), answerTexts("Bakery"))
        // The kept Garden still has its four notes from makeIdeas: text, picture, audio and the
        // answer to a question.
        assertEquals(4, answerTexts("Garden")[0].size)

        // Merge: the description and every answered note of a known idea become notes of it; an unknown idea comes in whole.
        Idea.getAllIdeas().first { it.name == "Garden" }.let { garden -> garden.answers.forEach { it.delete() }; garden.delete() }
        // Now Garden is unknown and Bakery and Zoo are known, so importing all brings up the
        // known-names dialog.
        shadowOf(pickZip(activity, zip)).clickOnItem(0)
        ShadowToast.reset()
        shadowOf(dialog(activity, "knownIdeasImpoertDialog")).clickOnItem(1)
        waitForImport()
        assertEquals(listOf("Bakery", "Garden", "Zoo"), Idea.getAllIdeas().map { it.name })
        // Merge example: Bakery held "" and "Sourdough only"; it gains its description "Bread at
        // night" and the answered note "Sourdough only" once more, while the empty answer is not
        // added a second time, giving four texts.
        assertEquals(listOf(listOf("", "Bread at night", "Sourdough only", "Sourdough only")), answerTexts("Bakery"))
        val garden = Idea.getAllIdeas().first { it.name == "Garden" }
        // Garden, unknown this time, comes in whole: four notes, one tied to a question, and
        // linked to sets.
        assertEquals(4, garden.answers.size)
        assertEquals(1, garden.answers.count { it.relatedQuestion != null })
        assertTrue(Select().from(IdeaQset::class.java).where("idea = ?", garden.id).count() > 0)
        // Zoo has no notes and an empty description, so merging adds nothing and it stays a single
        // idea without notes.
        assertEquals(listOf(emptyList<String>()), answerTexts("Zoo"))

        // Add as new: every idea comes in once more.
        shadowOf(pickZip(activity, zip)).clickOnItem(0)
        // Resets the toast so this wait sees only the third import's toast.
        ShadowToast.reset()
        // Add all as new duplicates every idea, known or not.
        shadowOf(dialog(activity, "knownIdeasImpoertDialog")).clickOnItem(0)
        waitForImport()
        // The expected list relies on getAllIdeas returning ideas of the same name next to each
        // other in this order.
        assertEquals(listOf("Bakery", "Bakery", "Garden", "Garden", "Zoo", "Zoo"), Idea.getAllIdeas().map { it.name })
        // The Garden at index 1 also has four notes.
        assertEquals(4, answerTexts("Garden")[1].size)
    }

    @Test
    fun aPickerClosedWithoutAFileOrAZipWithoutIdeasOffersNothing() {
        val activity = openImportExport()
        activity.findViewById<Button>(R.id.bToImportFromZip).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled picker delivers no data; the test goes on, so this must neither throw nor
        // leave a dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        // A zip with one picture entry and no ig.json.
        val photos = File(AppTestSupport.app().cacheDir, "photos.zip")
        java.util.zip.ZipOutputStream(photos.outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("beach.png")); z.write(byteArrayOf(7, 7)); z.closeEntry()
        }
        activity.findViewById<Button>(R.id.bToImportFromZip).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photos)))
        val bar = activity.findViewById<android.widget.ProgressBar>(R.id.pbUnzipping)
        // Unzipping has ended once the entry is in cacheDir/unzipped and the progress bar is gone
        // again; only then is the absence of the dialog meaningful.
        waitFor("the unzipping") { File(AppTestSupport.app().cacheDir, "unzipped/beach.png").exists() && bar.visibility == View.GONE }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("zipImportDialog"))
        assertEquals(0, Idea.getAllIdeas().size)

        // A zip whose ig.json was cut off to nothing ends the same way.
        java.util.zip.ZipOutputStream(photos.outputStream()).use { z -> z.putNextEntry(java.util.zip.ZipEntry("ig.json")); z.closeEntry() }
        // photos.zip now holds only an empty ig.json entry.
        activity.findViewById<Button>(R.id.bToImportFromZip).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photos)))
        // The wait checks ig.json, because beach.png may still be in the unzip folder from the
        // step before.
        waitFor("the unzipping") { File(AppTestSupport.app().cacheDir, "unzipped/ig.json").exists() && bar.visibility == View.GONE }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("zipImportDialog"))
    }

    @Test
    fun ideasCheckedBeforeTheScreenTurnsAreImported() {
        IoTestSupport.makeIdeas()
        val zip = exportedZip()
        IoTestSupport.freshApp()
        // Built directly rather than through IoTestSupport.open so it can be recreated, which
        // means tearDown does not close it and the test does so at the end.
        val screen = Robolectric.buildActivity(ImportExportActivity::class.java).setup()
        // Item 1 opens the selection dialog.
        shadowOf(pickZip(screen.get(), zip)).clickOnItem(1)
        // Checks Garden only.
        shadowOf(dialog(screen.get(), "selectIdeasToImportDialog")).clickOnItem(1)
        // Destroys and rebuilds the activity; the restored selection dialog must keep Garden
        // checked.
        screen.recreate()
        // The dialog is looked up on the new activity instance, since the old one is gone.
        dialog(screen.get(), "selectIdeasToImportDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForImport()
        // Only the idea checked before recreation was imported.
        assertEquals(listOf("Garden"), Idea.getAllIdeas().map { it.name })
        // Garden's picture came back into the media folder with it.
        assertTrue(File(AppTestSupport.app().getDir("media", Context.MODE_PRIVATE), "roof.png").exists())
        // Closes the recreated screen by hand, since tearDown does not know it.
        screen.pause().stop().destroy()
    }
}
