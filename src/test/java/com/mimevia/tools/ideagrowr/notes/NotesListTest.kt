/*
 * Robolectric tests that drive an idea's notes list (AllNotesActivity), the note editor it opens
 * and the picture viewer, against a real database and real media files. Every test relies on setUp
 * having run NotesFixtures.setUp and saved two ideas, and on tearDown ending every screen opened
 * through the fixtures. Most tests call gardenNotes first, then open screens with start or follow,
 * which idle the main looper so posted work has run before the asserts. The helpers shown and row
 * read the list back: shown takes each adapter item's first five characters, and row lays the
 * ListView out until the wanted note's row view exists.
 */
package com.mimevia.tools.ideagrowr.notes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.answer
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.app
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.click
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.follow
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.idea
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.idle
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.intent
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.mediaNote
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.next
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.note
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.shown
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** An idea's notes list, idea links and the picture viewer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesListTest {
    /**
     * Garden was last changed 1 day ago and Bakery 2 days ago; Bakery's name is what the #Bakery
     * tag in a Garden note links to.
     */
    private lateinit var garden: Idea
    private lateinit var bakery: Idea

    /**
     * The fixture setup runs first, then the two ideas every test uses are saved.
     */
    @Before
    fun setUp() {
        NotesFixtures.setUp()
        garden = idea("Garden", daysAgo = 1)
        bakery = idea("Bakery", daysAgo = 2)
    }

    /**
     * Pauses, stops and destroys every screen started through NotesFixtures, newest first, and
     * clears the spinner property.
     */
    @After
    fun tearDown() = NotesFixtures.release()

    /** Notes of Garden: created 5..1 days ago, each text a different length. */
    private fun gardenNotes() {
        // Water is the oldest note by creation but was changed today, so it moves from last to
        // first between the created and changed sort orders.
        note(garden, "Water the #roses", 5, changedDaysAgo = 0)
        note(garden, "Loosen the soil so the worms and the #compost work", 4)
        // An 80 px wide picture is saved 80 * 3 / 4 = 60 px high, and the note's type becomes
        // "picture".
        mediaNote(garden, "Shed", 3, picture = 80)
        // 1000 ms of audio is written as 50 AMR frames of 20 ms; this is the only starred note,
        // saved a second time to store the highlight.
        mediaNote(garden, "Blackbird at dusk", 2, audioMs = 1000).also { it.highlight = "star"; it.save() }
        // Both media give type "picture audio" and a 60 x 45 picture; #Bakery matches the Bakery
        // idea's name.
        mediaNote(garden, "Pond sound and view, ask #Bakery", 1, picture = 60, audioMs = 700)
    }

    /**
     * The idea id goes in as a Long extra; other extra values reach the screen as strings, so
     * "fromMain" to "True" arrives as the text "True".
     */
    private fun openList(idea: Idea, vararg extras: Pair<String, Any>) =
        start(AllNotesActivity::class.java, intent(AllNotesActivity::class.java, "ideaId" to idea.id, *extras))

    /**
     * executeSingle returns the first match, and only Blackbird, Shed and Pond are given the types
     * "audio", "picture" and "picture audio".
     */
    private fun byType(type: String) = Select().from(Answer::class.java).where("type = ?", type).executeSingle<Answer>()

    /**
     * This overload takes one argument, so calls with a view id still reach NotesFixtures.shown.
     * Taking five characters gives "Pond " with a trailing space and leaves "Shed" at four.
     */
    private fun shown(list: Activity): List<String> {
        val adapter = list.findViewById<ListView>(R.id.lvAllNotesListView).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as NoteListItem).text.take(5) }
    }

    /** The row that shows the note whose text starts with [start], scrolling the list to it. */
    private fun row(list: Activity, start: String): View {
        // A ListView only creates views for rows that fit, so each position is selected in turn
        // and the list is laid out again at 1080 x 600 until a child shows the text.
        val lv = list.findViewById<ListView>(R.id.lvAllNotesListView)
        // In compact rows the content layout is hidden and the note text is shown in
        // tvNoteDateChanged, as compactRowsAndSmallPicturesToggleAndAreKept asserts.
        fun textOf(row: View) = if (row.findViewById<View>(R.id.layAllNotesItemContent).visibility == View.VISIBLE)
            row.findViewById<TextView>(R.id.tvNote).text else row.findViewById<TextView>(R.id.tvNoteDateChanged).text
        for (position in 0 until lv.adapter.count) {
            lv.setSelection(position)
            lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            lv.layout(0, 0, 1080, 600)
            (0 until lv.childCount).map { lv.getChildAt(it) }.firstOrNull { textOf(it).startsWith(start) }?.let { return it }
        }
        // Reached only when no position in the adapter brought a matching row into view.
        throw AssertionError("no row shows $start")
    }

    /**
     * Robolectric records which drawable resource the star button was created from.
     */
    private fun starOf(row: View) = shadowOf(row.findViewById<ImageButton>(R.id.bAllNotesStar).drawable).createdFromResId

    @Test
    fun notesListFromOverviewShowsTheNotesInEachOfTheNineSortOrdersAndKeepsIt() {
        gardenNotes()
        val overview = start(OverviewActivity::class.java, intent(OverviewActivity::class.java, "ideaId" to garden.id))
        click(overview, R.id.tvOverviewViewAllNotes)
        val list = follow(overview, AllNotesActivity::class.java)
        assertEquals("${list.getString(R.string.wNotes)}: Garden", list.supportActionBar?.title)
        val spinner = list.findViewById<Spinner>(R.id.spSortNotesOptions)
        // Sort positions 0 to 5 in spinner order. For longest first the lengths are Loose 50, Pond
        // 32, Black 17, Water 16 and Shed 4 characters.
        val expected = listOf(
            listOf("Pond ", "Black", "Shed", "Loose", "Water"), // created, newest first
            listOf("Water", "Loose", "Shed", "Black", "Pond "), // created, oldest first
            listOf("Water", "Pond ", "Black", "Shed", "Loose"), // changed, newest first
            listOf("Loose", "Shed", "Black", "Pond ", "Water"), // changed, oldest first
            listOf("Loose", "Pond ", "Black", "Water", "Shed"), // longest first
            listOf("Shed", "Water", "Black", "Pond ", "Loose")) // shortest first
        // With real spinner selection a listener fires only on a change of position; idle lets the
        // list re-sort before it is read.
        for ((position, order) in expected.withIndex()) {
            spinner.setSelection(position)
            idle()
            assertEquals("sort $position", order, shown(list))
        }
        // For positions 6 to 8 only the leading rows are checked; Blackbird is the only starred
        // note.
        spinner.setSelection(6)
        idle()
        assertEquals("Black", shown(list)[0]) // starred first
        spinner.setSelection(7)
        idle()
        // Shed and Pond have pictures; Blackbird comes right after them.
        assertEquals(listOf("Shed", "Pond ", "Black"), shown(list).take(3)) // pictures first
        spinner.setSelection(8)
        idle()
        // Blackbird and Pond have recordings, so they come before Shed.
        assertEquals(listOf("Black", "Pond ", "Shed"), shown(list).take(3)) // recordings first

        // Position 5 is chosen before a fresh list opens, so the second screen must read the
        // stored choice.
        spinner.setSelection(5)
        idle()
        val again = openList(garden)
        assertEquals(5, again.findViewById<Spinner>(R.id.spSortNotesOptions).selectedItemPosition)
        assertEquals(expected[5], shown(again))
    }

    @Test
    fun emptyListAndBackGoWhereTheCodeSays() {
        // Bakery has no notes, so the empty text is shown in place of the list.
        val empty = openList(bakery)
        assertEquals(View.VISIBLE, shown(empty, R.id.tvAllIdeasNoNotes))
        assertEquals(View.GONE, shown(empty, R.id.lvAllNotesListView))
        // Back starts the overview for the same idea and finishes the list.
        empty.onBackPressed()
        val overview = next(empty)
        assertEquals(OverviewActivity::class.java.name, overview.component?.className)
        assertEquals(bakery.id, overview.getLongExtra("ideaId", 0))
        assertTrue(empty.isFinishing)
        // The home item is checked through the app's queue of started activities.
        shadowOf(openList(bakery)).clickMenuItem(android.R.id.home)
        assertEquals(OverviewActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)

        // One note keeps the fromMain list from being empty.
        note(garden, "Only one", 1)
        val fromMain = openList(garden, "fromMain" to "True")
        assertEquals(View.GONE, shown(fromMain, R.id.rSortBar))
        fromMain.onBackPressed()
        assertEquals(MainActivity::class.java.name, next(fromMain).component?.className)

        // No idea has id 999, so the screen starts MainActivity and finishes itself.
        val gone = start(AllNotesActivity::class.java, intent(AllNotesActivity::class.java, "ideaId" to 999L))
        assertEquals(MainActivity::class.java.name, next(gone).component?.className)
        assertTrue(gone.isFinishing) // back on the main screen does not return here
    }

    @Test
    fun searchMarksMatchesInBoldUntilClosedAndTagsFilter() {
        gardenNotes()
        val list = openList(garden)
        val search = list.findViewById<EditText>(R.id.etAllNotesSearch)
        click(list, R.id.bAllNotesSearch)
        // Upper-case input still matches, and the bold span covers the text as written in the
        // note, "soil".
        search.setText("SOIL")
        assertEquals(listOf("Loose"), shown(list))
        val text = row(list, "Loose").findViewById<TextView>(R.id.tvNote).text as Spanned
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("soil", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())

        // Closing the search hides the field, brings back all five notes and removes the bold
        // span.
        click(list, R.id.bAllNotesCloseSearch)
        assertEquals(View.GONE, search.visibility)
        assertEquals(5, shown(list).size)
        val plain = row(list, "Loose").findViewById<TextView>(R.id.tvNote).text as Spanned
        assertTrue(plain.getSpans(0, plain.length, StyleSpan::class.java).isEmpty())

        click(list, R.id.bAllNotesSearch)
        // A single "#" shows every tag once, in lower case and sorted, so the Bakery tag shows as
        // "#bakery" and index 2 is "#roses".
        search.setText("#")
        val tags = list.findViewById<RecyclerView>(R.id.rvAllTags)
        assertEquals(View.VISIBLE, tags.visibility)
        assertEquals(listOf("#bakery", "#compost", "#roses"), NotesFixtures.chips(tags))
        tags.getChildAt(2).performClick()
        assertEquals("#roses", search.text.toString())
        assertEquals(listOf("Water"), shown(list))

        click(list, R.id.bAllNotesCloseSearch)
        // A row's own chips show only that note's tags; tapping one fills the search field and
        // filters the list.
        val rowTags = row(list, "Loose").findViewById<RecyclerView>(R.id.rvNoteTags)
        assertEquals(listOf("#compost"), NotesFixtures.chips(rowTags))
        rowTags.getChildAt(0).performClick()
        idle()
        assertEquals("#compost", search.text.toString())
        assertEquals(listOf("Loose"), shown(list))
    }

    @Test
    fun anIdeaNameTagShowsALinkChipThatOpensThatIdea() {
        gardenNotes()
        val list = openList(garden)
        // Water's #roses names no idea, so its link area stays hidden.
        assertEquals(View.GONE, row(list, "Water").findViewById<View>(R.id.layNotesLinkWrapper).visibility)
        val pond = row(list, "Pond ")
        assertEquals(View.VISIBLE, pond.findViewById<View>(R.id.layNotesLinkWrapper).visibility)
        val links = pond.findViewById<RecyclerView>(R.id.rvNoteLinks)
        // The link chip keeps the tag's case as written, and tapping it opens the overview of
        // Bakery.
        assertEquals(listOf("#Bakery"), NotesFixtures.chips(links))
        links.getChildAt(0).performClick()
        idle()
        val open = next(list)
        assertEquals(OverviewActivity::class.java.name, open.component?.className)
        assertEquals(bakery.id, open.getLongExtra("ideaId", 0))
    }

    @Test
    fun compactRowsAndSmallPicturesToggleAndAreKept() {
        gardenNotes()
        val list = openList(garden)
        // Opens the options dialog and taps the item at index; item 0 toggles compact rows and
        // item 1 small pictures.
        fun option(screen: Activity, index: Int) {
            click(screen, R.id.bAllNotesOptions)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
            idle()
        }
        option(list, 0)
        val compact = row(list, "Loose")
        assertEquals(View.GONE, compact.findViewById<View>(R.id.layAllNotesItemContent).visibility)
        assertTrue(compact.findViewById<TextView>(R.id.tvNoteDateChanged).text.startsWith("Loosen the soil"))
        option(list, 1)
        // 50 dp in pixels, rounded to nearest: at density 1.0 that is 50 * 1.0 + 0.5 = 50.5, so 50
        // px.
        val small = (50 * list.resources.displayMetrics.density + 0.5f).toInt()
        assertEquals(small, row(list, "Shed").findViewById<ImageView>(R.id.imNoteItemPreview).layoutParams.width)

        // A new screen starts compact, so the setting is stored; choosing item 0 again restores
        // the content layout.
        val again = openList(garden) // kept
        assertEquals(View.GONE, row(again, "Water").findViewById<View>(R.id.layAllNotesItemContent).visibility)
        option(again, 0)
        assertEquals(View.VISIBLE, row(again, "Water").findViewById<View>(R.id.layAllNotesItemContent).visibility)
    }

    @Test
    fun starTogglesIsSavedAndRowsShowTheRightStar() {
        gardenNotes()
        // The default order is created, newest first.
        val list = openList(garden) // created, newest first
        row(list, "Water").findViewById<View>(R.id.bAllNotesStar).performClick()
        // The star is saved at once, without leaving the screen.
        assertEquals("star", Select().from(Answer::class.java).where("text = ?", "Water the #roses").executeSingle<Answer>().highlight)
        for (text in listOf("Pond ", "Black", "Shed", "Loose", "Water")) {
            val star = if (text == "Black" || text == "Water") R.drawable.ic_toggle_star else R.drawable.ic_toggle_star_outline
            assertEquals(text, star, starOf(row(list, text)))
        }
        // Starring does not re-sort the list.
        assertEquals(listOf("Pond ", "Black", "Shed", "Loose", "Water"), shown(list))
        row(list, "Black").findViewById<View>(R.id.bAllNotesStar).performClick()
        // Un-starring stores an empty highlight, and the row shows the outline star.
        assertEquals("", byType("audio").highlight)
        assertEquals(R.drawable.ic_toggle_star_outline, starOf(row(list, "Black")))
    }

    @Test
    fun audioPlaysAndStopsInTheList() {
        gardenNotes()
        val bird = byType("audio")
        // Registers a 1000 ms length for AMR files of that size and a 1000 ms player for
        // Blackbird's file.
        NotesFixtures.audioKnown(1000, bird.filename)
        // The list must exist before the screen opens, so the players the screen creates are
        // collected.
        val players = NotesFixtures.players()
        val list = openList(garden)
        val row = row(list, "Black")
        // Binding rows may create players, but any that exist are already released.
        assertTrue(players.all { it.state == ShadowMediaPlayer.State.END }) // showing rows leaves no player
        val play = row.findViewById<View>(R.id.bNoteItemPlay)
        val stop = row.findViewById<View>(R.id.bNoteItemStop)
        play.performClick()
        // Only one player uses Blackbird's file at this point, and it must be playing.
        val player = players.single { it.dataSource == DataSource.toDataSource(bird.filename) }
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(View.VISIBLE, stop.visibility)
        // Stop releases the player at once and shows play again.
        stop.performClick()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        // Idling 2000 ms runs past the 1000 ms length, so the completion has fired.
        NotesFixtures.idleFor(2000)
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.GONE, stop.visibility)
        // The second play created a new player, and that one is released at its end.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state) // released at its end
    }

    @Test
    fun editLoadsTheNoteWithItsMediaAndSavesToTheSameNote() {
        gardenNotes()
        val pond = byType("picture audio")
        // No paths, only the length: a 700 ms file has 35 frames, 35 * 32 + 6 bytes, and the
        // transform turns that back into 35 * 20 = 700 ms.
        NotesFixtures.audioKnown(700)
        val list = openList(garden)
        row(list, "Pond ").findViewById<View>(R.id.bAllNotesEditNote).performClick()
        // Editing finishes the list, and the editor starts it again on save.
        assertTrue(list.isFinishing)
        val editor = follow(list, CreateNoteActivity::class.java)
        val text = editor.findViewById<EditText>(R.id.etCreateNote)
        assertEquals("Pond sound and view, ask #Bakery", text.text.toString())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.layPreview).visibility)
        // The 700 ms recording is labelled "1s".
        assertEquals("1s", editor.findViewById<TextView>(R.id.bNotePlaySound).text.toString())
        text.setText("Pond sound and view, ask #Bakery about bread for the ducks")
        editor.findViewById<View>(R.id.bCreateNoteSave).performClick()
        idle()
        val saved = Model.load(Answer::class.java, pond.id)
        assertEquals("Pond sound and view, ask #Bakery about bread for the ducks", saved.text)
        assertEquals("picture audio", saved.type)
        assertEquals(60, saved.width)
        assertTrue(File(saved.filename).exists() && File(saved.pictureFilename).exists())
        // Saving updated the existing note, so there are still five.
        assertEquals(5, Select().from(Answer::class.java).count())
        // Pond, created most recently, is still first by creation date.
        val back = follow(editor, AllNotesActivity::class.java)
        assertEquals("Pond ", shown(back)[0])
    }

    @Test
    fun deleteAfterConfirmationRemovesTheNoteAndItsFiles() {
        gardenNotes()
        val pond = byType("picture audio")
        NotesFixtures.audioKnown(700)
        val list = openList(garden)
        row(list, "Pond ").findViewById<View>(R.id.bAllNotesEditNote).performClick()
        val editor = follow(list, CreateNoteActivity::class.java)
        shadowOf(editor).clickMenuItem(R.id.action_deleteNote)
        // The negative button keeps the note.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(5, Select().from(Answer::class.java).count())
        shadowOf(editor).clickMenuItem(R.id.action_deleteNote)
        // The positive button deletes the record and both its media files.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertNull(Model.load(Answer::class.java, pond.id))
        assertFalse(File(pond.filename).exists() || File(pond.pictureFilename).exists())
        val back = follow(editor, AllNotesActivity::class.java)
        // The other four remain, created, newest first.
        assertEquals(listOf("Black", "Shed", "Loose", "Water"), shown(back))
    }

    /**
     * The picture loads on a worker thread, so waitFor polls up to 300 times, 20 ms idle plus 20
     * ms sleep each, about 12 seconds.
     */
    private fun assertShowsPicture(viewer: Activity) {
        val image = viewer.findViewById<ImageView>(R.id.ivPictureView)
        NotesFixtures.waitFor { image.drawable != null }
        // waitFor returns silently on timeout, so the drawable is asserted again here.
        assertNotNull(image.drawable)
    }

    private fun share(viewer: Activity): File {
        shadowOf(viewer).clickMenuItem(R.id.action_share)
        // Sharing starts a chooser that carries the SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(viewer).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.type!!.startsWith("image/"))
        // The receiving app reads it through the app's FileProvider, with the read grant.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared copy lies in the external cache under the URI's last path segment, and
        // reading through the resolver must give its exact bytes.
        val file = File(viewer.externalCacheDir, uri.lastPathSegment!!)
        assertTrue(viewer.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(file.readBytes()))
        return file
    }

    @Test
    fun pictureViewerShowsThePictureFromListAndEditorAndSharesIt() {
        gardenNotes()
        val shed = byType("picture")
        val list = openList(garden)
        // Tapping a row's preview starts the viewer.
        row(list, "Shed").findViewById<View>(R.id.imNoteItemPreview).performClick()
        val viewer = follow(list, ViewPictureActivity::class.java)
        assertShowsPicture(viewer)
        val shared = share(viewer)
        assertTrue(shared.readBytes().contentEquals(File(shed.pictureFilename).readBytes()))
        // A second share still leaves a shared file in place.
        assertTrue(share(viewer).exists()) // a second share
        // Ending the viewer removes the shared copy but keeps the note's own picture.
        NotesFixtures.controller(viewer).pause().stop().destroy()
        assertFalse(shared.exists())
        assertTrue(File(shed.pictureFilename).exists())

        // Opens the editor in edit mode for Shed, without going through the list.
        val editor = start(CreateNoteActivity::class.java,
            intent(CreateNoteActivity::class.java, "type" to "edit", "answerId" to shed.id, "ideaId" to garden.id))
        // Tapping the preview shows a dialog; its first item opens the viewer.
        click(editor, R.id.layPreview)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val fromEditor = follow(editor, ViewPictureActivity::class.java)
        assertShowsPicture(fromEditor)
        assertTrue(share(fromEditor).readBytes().contentEquals(File(shed.pictureFilename).readBytes()))
        NotesFixtures.controller(fromEditor).pause().stop().destroy()
        // After the viewer opened from the editor ends, temp.png in the editor's external cache
        // still exists.
        assertTrue(File(editor.externalCacheDir, "temp.png").exists())
    }
}
