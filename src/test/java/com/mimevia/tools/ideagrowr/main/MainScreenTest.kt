/*
 * Tests the main screen under Robolectric: building MainActivity, reading its views, and checking
 * the intents it starts from the shadow's queue rather than launching them. Where a following
 * screen matters, the queued intent is fed into it: CreateIdeaActivity through
 * MainTestKit.typeIdea, then LikeActivity and InfoActivity. Ideas and notes are made through
 * MainTestKit with fixed change times, so their order on screen is known in advance. tearDown
 * releases AppTestSupport after each test.
 */
package com.mimevia.tools.ideagrowr.main

import android.content.Intent
import android.graphics.Bitmap
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.InfoActivity
import com.mimevia.tools.ideagrowr.activities.LikeActivity
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.importexport.ImportExportActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.settings.SettingsActivity
import com.activeandroid.query.Select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Main screen: ideas state, recent notes, latest ideas and sections, menu. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * A getter, so each use asks AppTestSupport for the application again.
     */
    private val app get() = AppTestSupport.app()

    @After
    fun tearDown() = AppTestSupport.release()

    /**
     * setup runs the activity through create, start and resume; the default intent carries no
     * extras.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Takes the oldest started intent not yet read; the declared non-null type makes it throw when
     * nothing was started since the last read.
     */
    private fun started(activity: android.app.Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun welcomeToIdeasStateWithCountAndItsButtons() {
        val controller = main()
        val activity = controller.get()
        // On an empty app only the create-first-idea button is offered.
        activity.findViewById<Button>(R.id.bCreateFirstIdea).performClick()
        val toCreate = started(activity)
        assertEquals(CreateIdeaActivity::class.java.name, toCreate.component!!.className)
        // Types and saves the idea in the create screen built from the intent the button started.
        MainTestKit.typeIdea(toCreate, "Garden robot", "Weeds the beds at night")
        // Pausing and resuming makes the main screen read the ideas again; with one idea the
        // first-idea button is gone.
        controller.pause().resume()
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.bCreateFirstIdea).visibility)

        activity.findViewById<Button>(R.id.bCreateNewIdea).performClick()
        MainTestKit.typeIdea(started(activity), "Solar kite", "")
        controller.pause().resume()

        // Back on the main screen, the latest-ideas strip shows them too.
        assertEquals(listOf("Solar kite", "Garden robot"), listOf(R.id.bLatestIdea1, R.id.bLatestIdea2)
            .map { activity.findViewById<Button>(it) }.filter { it.isShown }.map { it.text.toString() })
        val allIdeas = activity.findViewById<Button>(R.id.bMainAllIdeas)
        // The all-ideas label ends with the idea count in parentheses, here " (2)".
        assertEquals(app.getString(R.string.bMainAllIdeas) + " (2)", allIdeas.text.toString())
        // With ideas present the title text view is hidden.
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvMainTitle).visibility)
        allIdeas.performClick()
        assertEquals(AllIdeasActivity::class.java.name, started(activity).component!!.className)
        activity.findViewById<Button>(R.id.bWriteNote).performClick()
        val quickNote = started(activity)
        assertEquals(CreateNoteActivity::class.java.name, quickNote.component!!.className)
        // The quick-note button marks the note screen with type "quickWrite".
        assertEquals("quickWrite", quickNote.getStringExtra("type"))
        activity.findViewById<Button>(R.id.bToImportExportShare).performClick()
        assertEquals(ImportExportActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun toastExtraShownAndBackTwiceCloses() {
        // A non-empty "toast" extra is shown as a toast when the screen opens.
        main(Intent(app, MainActivity::class.java).putExtra("toast", "No idea found"))
        assertEquals("No idea found", ShadowToast.getTextOfLatestToast())
        // Reset so shownToastCount counts only what the next screen shows.
        ShadowToast.reset()
        // An empty "toast" extra shows nothing.
        val activity = main(Intent(app, MainActivity::class.java).putExtra("toast", "")).get()
        assertEquals(0, ShadowToast.shownToastCount())

        // The first back press only warns with a toast and leaves the screen open; the second one
        // finishes it.
        activity.onBackPressed()
        assertEquals(app.getString(R.string.toastBackAgainToClose), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recentNotesShowNewestThreeCutLinkedWithMediaAndOpenTheirIdea() {
        val robot = MainTestKit.idea("Garden Robot", 1_000)
        val kite = MainTestKit.idea("Solar Kite", 2_000)
        AppTestSupport.startProviders()
        val media = app.getDir("media", android.content.Context.MODE_PRIVATE)
        val png = File(media, "picture_7.png")
        // A real 8x8 PNG, so the preview has an image to decode.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Short AMR-NB recordings: the header and 25 frames of 20 ms (mode 12.2k).
        val amr = "#!AMR\n".toByteArray() + ByteArray(25 * 32) { if (it % 32 == 0) 0x3C else 0 }
        val audio1 = File(media, "audio_1.amr").apply { writeBytes(amr) }
        val audio2 = File(media, "audio_2.amr").apply { writeBytes(amr) }
        // ShadowMediaPlayer needs media info for each data source; here each gets a 500 ms
        // duration and no preparation delay.
        for (file in listOf(audio1, audio2)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(500, 0))

        // Notes change at 10, 20, 30 and 40 seconds; the newest three are shown newest first, so
        // "Oldest note" is left out.
        MainTestKit.note(robot, "Oldest note", 10_000)
        MainTestKit.note(kite, "Long " + "word ".repeat(40), 20_000)
        // The stored paths point to a folder that does not exist; the asserts below expect the
        // preview and playback to use the same-named files in the media folder.
        MainTestKit.note(robot, "Sketch of the arm", 30_000, "picture audio", "/old/place/audio_2.amr", "/old/place/picture_7.png")
        // The note belongs to Kite, but its #GardenRobot tag becomes a link to Robot's idea.
        MainTestKit.note(kite, "Ask the #GardenRobot team", 40_000, "audio", audio1.path)
        // An answer to a question is no recent note.
        val question = Select().from(Question::class.java).executeSingle<Question>()
        // This answer is saved last, yet the first row still shows Kite's note.
        Answer(robot, question, "An answer").save()

        val controller = main()
        val activity = controller.get()
        // The screen's one player behaves as a device's: a call in the wrong state throws.
        val player = shadowOf(activity.javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as android.media.MediaPlayer)
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        // The screen has exactly three recent-note rows as fixed includes.
        val rows = listOf(R.id.first_latest_note, R.id.second_latest_note, R.id.third_latest_note).map { activity.findViewById<View>(it) }
        fun text(row: View) = row.findViewById<TextView>(R.id.tvLatestNote).text
        assertEquals("Ask the #GardenRobot team", text(rows[0]).toString())
        // single() fails unless the text carries exactly one link.
        val link = (text(rows[0]) as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }.single()
        assertEquals("idea://?ideaId=${robot.id}", link.url)
        assertEquals("Sketch of the arm", text(rows[1]).toString())
        // The picture note shows its preview.
        assertEquals(View.VISIBLE, rows[1].findViewById<ImageView>(R.id.ivNotePreview).visibility)
        // The 205-character note is shown cut to 166 characters ending in "...".
        assertTrue(text(rows[2]).toString().let { it.length == 166 && it.endsWith("...") })
        // A text note has no play button.
        assertEquals(View.GONE, rows[2].findViewById<ImageButton>(R.id.bMainNoteItemPlay).visibility)

        // Play the first row, then the second while the first still plays, then stop.
        rows[0].findViewById<ImageButton>(R.id.bMainNoteItemPlay).performClick()
        // Playing swaps the row's play button for a stop button.
        assertEquals(View.VISIBLE, rows[0].findViewById<ImageButton>(R.id.bMainNoteItemStop).visibility)
        rows[1].findViewById<ImageButton>(R.id.bMainNoteItemPlay).performClick()
        // Starting the second row moves the one player to that row's file, taken from the media
        // folder.
        assertEquals(DataSource.toDataSource(audio2.path), player.dataSource)
        rows[1].findViewById<ImageButton>(R.id.bMainNoteItemStop).performClick()
        // Stop swaps the buttons back.
        assertEquals(View.VISIBLE, rows[1].findViewById<ImageButton>(R.id.bMainNoteItemPlay).visibility)

        // A row click opens all notes of the note's idea, here Robot.
        rows[1].performClick()
        val toNotes = started(activity)
        assertEquals(AllNotesActivity::class.java.name, toNotes.component!!.className)
        assertEquals(robot.id, toNotes.getLongExtra("ideaId", 0))
        // A click on the text itself opens the notes of that row's idea, here Kite.
        rows[2].findViewById<TextView>(R.id.tvLatestNote).performClick()
        assertEquals(kite.id, started(activity).getLongExtra("ideaId", 0))

        // Leaving while a note plays releases the player.
        rows[0].findViewById<ImageButton>(R.id.bMainNoteItemPlay).performClick()
        // Destroying the screen while a note plays must leave the player in END, which means it
        // was released.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test
    fun latestIdeasStripAndSectionsCollapseAndRemember() {
        val ideas = listOf("Rain barrel", "Bike trailer", "A very long idea name that goes on", "Tool library")
            .mapIndexed { i, name -> MainTestKit.idea(name, 1_000L * (i + 1)) }
        // The note is newer than every idea, yet Rain barrel stays out of the strip, so the strip
        // goes by the ideas' own change times: 4000, 3000, 2000.
        MainTestKit.note(ideas[0], "A note", 5_000)
        val activity = main().get()
        val buttons = listOf(R.id.bLatestIdea1, R.id.bLatestIdea2, R.id.bLatestIdea3).map { activity.findViewById<Button>(it) }
        // The long name is cut to its first 24 characters plus "...".
        assertEquals(listOf("Tool library", "A very long idea name th...", "Bike trailer"), buttons.map { it.text.toString() })
        // The middle button opens the overview of the idea it shows.
        buttons[1].performClick()
        val toOverview = started(activity)
        assertEquals(OverviewActivity::class.java.name, toOverview.component!!.className)
        assertEquals(ideas[2].id, toOverview.getLongExtra("ideaId", 0))

        val sections = mapOf(R.id.bToggleIdeas to R.id.layIdeasContent, R.id.bToggleNotes to R.id.layNotesContent,
            R.id.bToggleToolsTips to R.id.layToolsTipsContent)
        // Every section starts open and closes on its toggle.
        for ((toggle, content) in sections) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(content).visibility)
            activity.findViewById<ImageButton>(toggle).performClick()
            assertEquals(View.GONE, activity.findViewById<View>(content).visibility)
        }
        // A new main screen opens with all three sections still closed, so the state is stored
        // outside the activity; toggling reopens them.
        val again = main().get()
        for ((toggle, content) in sections) {
            assertEquals(View.GONE, again.findViewById<View>(content).visibility)
            again.findViewById<ImageButton>(toggle).performClick()
            assertEquals(View.VISIBLE, again.findViewById<View>(content).visibility)
        }
    }

    @Test
    fun withoutIdeasTheStripIsHidden() {
        val activity = main().get()
        // With no ideas both the strip's title and its first button are hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layIdeasTitle).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bLatestIdea1).visibility)
    }

    @Test
    fun menuOpensSettingsLikeWithMailAndInfo() {
        MainTestKit.idea("Rain barrel", 1_000)
        val activity = main().get()
        val menu = RoboMenu(activity)
        // Inflates the options menu into a RoboMenu so the items can be checked.
        activity.onCreateOptionsMenu(menu)
        assertTrue(listOf(R.id.action_settings, R.id.action_like, R.id.action_info).all { menu.findItem(it) != null })

        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, started(activity).component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_like)
        // The Like screen is built from the intent the menu item started.
        val like = Robolectric.buildActivity(LikeActivity::class.java, started(activity)).setup().get()
        like.findViewById<Button>(R.id.bEmailFeedback).performClick()
        val mail = started(like)
        // Feedback mail uses ACTION_SENDTO with a mailto Uri and the feedback subject.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(app.getString(R.string.mailLikeFeedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, which the Like screen turns into this toast.
        shadowOf(app).checkActivities(true) // a device with no email app
        like.findViewById<Button>(R.id.bEmailFeedback).performClick()
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.action_info)
        val info = Robolectric.buildActivity(InfoActivity::class.java, started(activity)).setup().get()
        assertTrue(AppTestSupport.visibleTexts(info).contains(app.getString(R.string.screens_info_text)))
        // The home item on the info screen starts MainActivity.
        info.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, started(info).component!!.className)
    }
}
