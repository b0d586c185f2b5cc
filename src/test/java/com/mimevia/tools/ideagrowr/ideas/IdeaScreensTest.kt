/*
 * Robolectric tests that drive the idea screens as a user would: creating an idea from the main
 * screen, reading its overview, editing its core fields and perspective labels, and deleting it.
 * Each test builds real activities through IdeasKit.start, clicks their views or menu items, then
 * reads the next started intent with IdeasKit.started or opens it with IdeasKit.follow. Results
 * are checked both on screen and in the ActiveAndroid tables and default shared preferences, which
 * all screens share. The helpers at the top write real PNG and WAV files into the app's media
 * folder so the overview can show a thumbnail and play audio.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.idea.DeleteIdeaActivity
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.idea.UpdateCoreActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.notes.ViewPictureActivity
import com.mimevia.tools.ideagrowr.perspectives.SetPerspectiveView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.GregorianCalendar

/** Create an idea, its overview, editing its core, deleting it. */
@RunWith(RobolectricTestRunner::class)
class IdeaScreensTest {

    @Before
    fun setUp() = IdeasKit.setUp()

    @After
    fun tearDown() = AppTestSupport.release()

    /**
     * Takes a TextView, which also covers EditText since it extends TextView, so one helper reads
     * labels and form fields alike.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The create form keeps its draft here; the first test reads the keys newIdeaName and
     * newIdeaDescription from it.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app())

    private fun overview(idea: Idea) = IdeasKit.start(OverviewActivity::class.java, IdeasKit.forIdea(OverviewActivity::class.java, idea))

    /** A media file as the note editor leaves it in the app's media folder. */
    private fun mediaFile(name: String, write: (File) -> Unit): File {
        // getDir with mode 0 (MODE_PRIVATE) creates the folder if needed, so each test can write
        // files without preparing it first.
        val file = File(AppTestSupport.app().getDir("media", 0), name)
        write(file)
        return file
    }

    /**
     * A 4x4 bitmap gives a decodable image for the overview thumbnail; PNG is lossless, so the
     * quality argument of 100 has no effect.
     */
    private fun png(file: File) = file.outputStream().use {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** 0.1 s of silence as a PCM WAV file. */
    private fun wav(file: File) {
        // 800 one-byte samples at 8000 Hz, mono, make 0.1 s of sound.
        val samples = 800
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // WAV fields are little-endian: RIFF size 36 + 800 = 836 (the 844-byte file minus 8), a
        // 16-byte fmt chunk, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 (8000 × 1 channel
        // × 1 byte), block align 1, 8 bits, and a data chunk of 800 bytes.
        header.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples)
        // 8-bit PCM is unsigned, so 128 is the zero level and every sample is silence.
        file.writeBytes(header.array() + ByteArray(samples) { 128.toByte() })
    }

    @Test
    fun createIdeaFromMainScreenKeepsTheDraftAndOpensTheOverview() {
        val main = IdeasKit.start(MainActivity::class.java).get()
        main.findViewById<Button>(R.id.bCreateFirstIdea).performClick()
        val first = IdeasKit.follow(main, CreateIdeaActivity::class.java)
        first.get().findViewById<EditText>(R.id.etNameIdea).setText("Solar kettle")
        first.get().findViewById<EditText>(R.id.etWhatIsIdea).setText("Boils water #energy")
        // The first form is torn down without saving, so the next form can only show the text if
        // the draft was kept between screens.
        first.pause().stop().destroy()

        val form = IdeasKit.start(CreateIdeaActivity::class.java)
        assertEquals("Solar kettle", text(form.get(), R.id.etNameIdea))
        assertEquals("Boils water #energy", text(form.get(), R.id.etWhatIsIdea))
        // This button saves the idea and opens its overview.
        form.get().findViewById<Button>(R.id.bGoToOverview).performClick()
        form.pause()

        // single() fails if the click stored no idea or more than one.
        val idea = Idea.getAllIdeas().single()
        assertEquals("Solar kettle", idea.name)
        assertEquals("Boils water #energy", idea.description)
        assertEquals(0, idea.status.toInt())
        // A new idea starts with equal creation and change dates and status 0.
        assertEquals(idea.dateCreated, idea.dateChanged)
        val links = Select().from(IdeaQset::class.java).where("idea = ?", idea.id).execute<IdeaQset>()
        // The idea gets a link to each of 8 question sets, active for the default sets and passive
        // for the rest.
        assertEquals(8, links.size)
        for (link in links) assertEquals(if (link.qset.defaultSet) "active" else "passive", link.status)
        // After saving, the draft keys hold empty strings rather than being removed, since a
        // missing key would read back as the null default.
        assertEquals("", prefs().getString("newIdeaName", null))
        assertEquals("", prefs().getString("newIdeaDescription", null))

        val overview = IdeasKit.follow(form.get(), OverviewActivity::class.java).get()
        assertEquals("Solar kettle", text(overview, R.id.tvOverviewCoreName))
    }

    @Test
    fun anEmptyNameIsTakenFromTheDescription() {
        val made = ArrayList<String>()
        // Worked cases: the first description is cut to its first 16 characters, "Grow herbs on
        // th", plus "..."; "Tea" is short enough to stay whole; an empty description gives just
        // "...".
        for (description in listOf("Grow herbs on the balcony", "Tea", "")) {
            val form = IdeasKit.start(CreateIdeaActivity::class.java)
            form.get().findViewById<EditText>(R.id.etNameIdea).setText("")
            form.get().findViewById<EditText>(R.id.etWhatIsIdea).setText(description)
            // Saves through the options menu instead of the overview button.
            IdeasKit.menu(form.get(), R.id.action_saveIdea)
            form.pause().stop().destroy()
            // getLatestIdea picks the idea just saved, so one list records a name per round.
            made.add(Idea.getLatestIdea().name)
        }
        assertEquals(listOf("Grow herbs on th...", "Tea", "..."), made)
    }

    @Test
    fun overviewShowsTheIdeaAndItsLatestNote() {
        // With this format the creation date appears as 2021-03-04.
        prefs().edit().putString("dateFormatOption", "yyyy-MM-dd").apply()
        // GregorianCalendar months start at 0, so 2 is March.
        val created = GregorianCalendar(2021, 2, 4, 10, 0).timeInMillis
        val kettle = IdeasKit.idea("Solar kettle", "Boils water", created)
        // Status 1 is shown as "Serious" on the overview.
        kettle.status = 1
        kettle.save()
        // The hashtag in the later note is expected to link to this idea even though "#Roofgarden"
        // differs from "Roof garden" in spacing and case.
        val garden = IdeasKit.idea("Roof garden", "", created)
        val categories = IdeasKit.perspective("Categories", "Home", "Work")
        val status = IdeasKit.perspective("Idea status", "New", "Done")
        IdeasKit.setLabel(kettle, categories, "Home")
        IdeasKit.setLabel(kettle, status, "New")
        Answer(kettle, "First thought").save()
        val note = Answer(kettle, "Pairs well with #Roofgarden")
        // The type marks the note as carrying both a picture and an audio file.
        note.type = "picture audio"
        note.filename = mediaFile("audio_1.amr") { wav(it) }.path
        note.pictureFilename = mediaFile("picture_1.png") { png(it) }.path
        // One second ahead of the first note, so this note counts as the latest.
        note.dateChanged = java.util.Date(System.currentTimeMillis() + 1000)
        note.save()
        // ShadowMediaPlayer fails on data sources it has no info for; this registers 100 ms of
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.filename), ShadowMediaPlayer.MediaInfo(100, 0))

        val activity = overview(kettle).get()
        assertEquals("Solar kettle", text(activity, R.id.tvOverviewCoreName))
        // The core description is followed by a blank line and one "perspective: label" line for
        // each labelled perspective.
        assertEquals("Boils water\n\nCategories: Home\nIdea status: New", text(activity, R.id.tvOverviewCoreDescription))
        assertEquals("Serious", text(activity, R.id.tvOverviewCoreStatus))
        assertEquals("2021-03-04", text(activity, R.id.tvOverviewCoreDateCreated))
        assertEquals("Pairs well with #Roofgarden", text(activity, R.id.tvOverviewLatestNote))
        // The notes link counts both notes.
        assertTrue(text(activity, R.id.tvOverviewViewAllNotes).contains("(2)"))

        // Audio: play swaps to stop, stop swaps back.
        val play = activity.findViewById<ImageButton>(R.id.bOverviewNoteItemPlay)
        val stop = activity.findViewById<ImageButton>(R.id.bOverviewNoteItemStop)
        // Playing shows the stop button; stopping hides it again and brings back play.
        play.performClick()
        assertEquals(View.VISIBLE, stop.visibility)
        stop.performClick()
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.GONE, stop.visibility)

        // Picture thumbnail opens the picture.
        val preview = activity.findViewById<ImageView>(R.id.ivOverviewPreview)
        assertEquals(View.VISIBLE, preview.visibility)
        preview.performClick()
        // Each started call takes the next intent from the activity's queue, so the checks below
        // must follow the order of the clicks.
        val picture = IdeasKit.started(activity, ViewPictureActivity::class.java)
        assertEquals(note.pictureFilename, picture.getStringExtra("pictureURI"))

        // Notes link and write-note button.
        activity.findViewById<TextView>(R.id.tvOverviewViewAllNotes).performClick()
        val notes = IdeasKit.started(activity, AllNotesActivity::class.java)
        assertEquals(kettle.id, notes.getLongExtra("ideaId", -1))
        activity.findViewById<Button>(R.id.bOverviewWriteNote).performClick()
        val write = IdeasKit.started(activity, CreateNoteActivity::class.java)
        assertEquals(kettle.id, write.getLongExtra("ideaId", -1))

        // The #RoofGarden link opens that idea's overview.
        val latest = activity.findViewById<TextView>(R.id.tvOverviewLatestNote)
        // single() requires exactly one link span, the one made from the hashtag.
        val span = (latest.text as android.text.Spanned).getSpans(0, latest.text.length, URLSpan::class.java).single()
        span.onClick(latest)
        // URLSpan.onClick starts a view intent for its URI, which shows up as the next started
        // activity.
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("idea://?ideaId=${garden.id}"), link.data)
        val target = AppTestSupport.app().packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(OverviewActivity::class.java.name, target)
        // The intent is made explicit so Robolectric can build the resolved activity directly.
        val linked = IdeasKit.start(OverviewActivity::class.java, Intent(link).setClassName(AppTestSupport.app(), target)).get()
        assertEquals("Roof garden", text(linked, R.id.tvOverviewCoreName))
        // The linked idea has no notes, so the overview offers the write-first-note button
        // instead.
        assertEquals(View.VISIBLE, linked.findViewById<Button>(R.id.bOverviewWriteFirstNote).visibility)
    }

    @Test
    fun starAndFirstIdeaNoticeAreKept() {
        val idea = IdeasKit.idea("Solar kettle")
        val first = overview(idea).get()
        // Clicking the star sets highlight to "star"; closing the notice hides the first-idea
        // message.
        first.findViewById<ImageButton>(R.id.bOverviewStar).performClick()
        first.findViewById<ImageView>(R.id.icOverviewCloseNotification).performClick()
        assertEquals(View.GONE, first.findViewById<View>(R.id.layOverviewCloseNotification).visibility)
        assertEquals("star", Select().from(Idea::class.java).executeSingle<Idea>().highlight)

        // A second overview of the same idea shows that both the star and the closed notice were
        // stored.
        val again = overview(idea).get()
        val star = again.findViewById<ImageButton>(R.id.bOverviewStar)
        // createdFromResId tells which drawable resource the button now shows.
        assertEquals(R.drawable.ic_mystar_white_36dp, shadowOf(star.drawable).createdFromResId)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layOverviewCloseNotification).visibility)
        // A second click clears the highlight to an empty string and swaps back to the border
        // icon.
        star.performClick()
        assertEquals("", Select().from(Idea::class.java).executeSingle<Idea>().highlight)
        assertEquals(R.drawable.ic_mystar_border_white_36dp, shadowOf(star.drawable).createdFromResId)
    }

    /**
     * The first two children of the layout are other views; perspective rows start at child 2, so
     * index 0 is the first perspective.
     */
    private fun group(activity: android.app.Activity, index: Int) =
        activity.findViewById<android.view.ViewGroup>(R.id.layCoreEditTop).getChildAt(2 + index) as SetPerspectiveView

    /**
     * first throws NoSuchElementException when no radio button has the given text.
     */
    private fun check(view: SetPerspectiveView, label: String) {
        val group = view.findViewById<RadioGroup>(R.id.rgPerspective)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == label }.performClick()
    }

    @Test
    fun editCoreSavesNameDescriptionAndLabels() {
        val idea = IdeasKit.idea("Solar kettle", "Boils water")
        // Labels are created as "Done" then "New", so in the editor "New" sits at index 1.
        val status = IdeasKit.perspective("Idea status", "Done", "New")
        IdeasKit.perspective("Categories", "Home", "Work")
        IdeasKit.perspective("Mood")
        IdeasKit.setLabel(idea, status, "New")

        val start = overview(idea).get()
        start.findViewById<ImageButton>(R.id.bOverviewUpdateCore).performClick()
        val edit = IdeasKit.follow(start, UpdateCoreActivity::class.java)
        val activity = edit.get()
        assertEquals("Solar kettle", text(activity, R.id.etUpdateCoreName))
        // Perspectives appear sorted by name: Categories, Idea status, Mood.
        assertEquals("Categories", group(activity, 0).getPerspectiveName())
        assertEquals("Idea status", group(activity, 1).getPerspectiveName())
        assertEquals(1, group(activity, 1).getCheckedIndex())
        // Categories has no value for this idea; its checked index 2 lies after its two labels
        // Home and Work.
        assertEquals(2, group(activity, 0).getCheckedIndex())
        // A perspective without labels yet shows only its name.
        assertEquals("Mood", group(activity, 2).getPerspectiveName())

        activity.findViewById<EditText>(R.id.etUpdateCoreName).setText("Sun kettle")
        activity.findViewById<EditText>(R.id.etUpdateCoreDescription).setText("Boils water with sunlight")
        check(group(activity, 0), "Work")
        check(group(activity, 1), "Done")
        // The edits survive the screen being rebuilt (rotation).
        edit.recreate()
        AppTestSupport.idle()
        val rebuilt = edit.get()
        assertEquals("Sun kettle", text(rebuilt, R.id.etUpdateCoreName))
        // "Done" is index 0 of Idea status and "Work" index 1 of Categories.
        assertEquals(0, group(rebuilt, 1).getCheckedIndex())
        assertEquals(1, group(rebuilt, 0).getCheckedIndex())

        rebuilt.findViewById<Button>(R.id.bUpdateCoreSaveChanges).performClick()
        AppTestSupport.idle()
        val shown = IdeasKit.follow(rebuilt, OverviewActivity::class.java).get()
        assertEquals("Sun kettle", text(shown, R.id.tvOverviewCoreName))
        assertEquals("Boils water with sunlight\n\nCategories: Work\nIdea status: Done", text(shown, R.id.tvOverviewCoreDescription))
        // Still two values, so changing a label replaces the idea's old value for that perspective
        // rather than adding one.
        assertEquals(2, IdeaPerspectiveValue.findByIdea(idea).size)
    }

    @Test
    fun backWithChangesAsksWhetherToSave() {
        val idea = IdeasKit.idea("Solar kettle", "Boils water")
        // Round one answers no and must keep the old name; round two answers yes and must store
        // the typed one.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            val edit = IdeasKit.start(UpdateCoreActivity::class.java, IdeasKit.forIdea(UpdateCoreActivity::class.java, idea))
            // The name includes the button constant so each round types a different value.
            edit.get().findViewById<EditText>(R.id.etUpdateCoreName).setText("Kettle $answer")
            edit.get().onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(answer).performClick()
            AppTestSupport.idle()
            assertTrue(edit.get().isFinishing)
            // Either answer closes the editor and opens the overview of the same idea.
            assertEquals(idea.id, IdeasKit.started(edit.get(), OverviewActivity::class.java).getLongExtra("ideaId", -1))
            edit.pause().stop().destroy()
            val expected = if (answer == DialogInterface.BUTTON_POSITIVE) "Kettle $answer" else "Solar kettle"
            assertEquals(expected, Select().from(Idea::class.java).executeSingle<Idea>().name)
        }
        // Without changes back goes straight to the overview.
        val edit = IdeasKit.start(UpdateCoreActivity::class.java, IdeasKit.forIdea(UpdateCoreActivity::class.java, idea))
        // Kept to prove by identity that back without changes shows no new dialog.
        val dialogBefore = ShadowDialog.getLatestDialog()
        edit.get().onBackPressed()
        assertTrue(edit.get().isFinishing)
        assertTrue(dialogBefore === ShadowDialog.getLatestDialog())
    }

    @Test
    fun deleteRemovesTheIdeaWithItsNotesFilesLinksAndValues() {
        val kept = IdeasKit.idea("Roof garden")
        val idea = IdeasKit.idea("Solar kettle")
        val status = IdeasKit.perspective("Idea status", "New")
        IdeasKit.setLabel(idea, status, "New")
        IdeasKit.setLabel(kept, status, "New")
        // Links the idea to all question sets, 8 per idea as the checks below count.
        Qset.addAllToIdea(idea)
        Qset.addAllToIdea(kept)
        val audio = mediaFile("audio_2.amr") { wav(it) }
        val picture = mediaFile("picture_2.png") { png(it) }
        val note = Answer(idea, "With a picture")
        note.filename = audio.path
        note.pictureFilename = picture.path
        note.save()
        // The other idea's note, link and value must survive the delete.
        Answer(kept, "Kept note").save()

        val start = overview(idea).get()
        IdeasKit.menu(start, R.id.action_deleteIdea)
        val delete = IdeasKit.follow(start, DeleteIdeaActivity::class.java).get()
        assertEquals("Solar kettle", text(delete, R.id.tvCurrentIdea))
        // Deleting also removes the note's audio and picture files, its question-set links and its
        // perspective value.
        delete.findViewById<Button>(R.id.bDeleteIdeaForever).performClick()

        assertEquals(listOf("Roof garden"), Idea.getAllIdeas().map { it.name })
        assertEquals(listOf("Kept note"), Select().from(Answer::class.java).execute<Answer>().map { it.text })
        assertFalse(audio.exists())
        assertFalse(picture.exists())
        assertEquals(0, Select().from(IdeaQset::class.java).where("idea = ?", idea.id).count())
        assertEquals(8, Select().from(IdeaQset::class.java).where("idea = ?", kept.id).count())
        // Only the kept idea's perspective value is left.
        assertEquals(1, Select().from(IdeaPerspectiveValue::class.java).count())
        assertNull(com.activeandroid.Model.load(Idea::class.java, idea.id))
        val main = IdeasKit.started(delete, MainActivity::class.java)
        // CLEAR_TOP makes the main screen replace the stack, so back cannot reach the deleted
        // idea's screens.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun screensWithoutAKnownIdeaSendTheUserToTheMainScreen() {
        // Started without an ideaId extra, these screens open the main screen and pass the no-idea
        // message as a "toast" extra.
        for (cls in listOf(OverviewActivity::class.java, DeleteIdeaActivity::class.java)) {
            val activity = IdeasKit.start(cls).get()
            val main = IdeasKit.started(activity, MainActivity::class.java)
            assertEquals(activity.getString(R.string.toastNoIdeaFound), main.getStringExtra("toast"))
        }
        // The core editor without an idea: save and leave without a crash.
        val edit = IdeasKit.start(UpdateCoreActivity::class.java)
        edit.get().findViewById<Button>(R.id.bUpdateCoreSaveChanges).performClick()
        edit.pause().stop().destroy()
    }
}
