/*
 * Exercises the note editor, the recorder and the picture and tag dialogs end to end with
 * Robolectric in native graphics mode, checking what ends up in Answer rows and on disk. Helpers
 * open the editor through intent extras ("type" with ideaId or answerId). Pictures are added by
 * answering the camera, gallery or editor intent with receiveResult. Audio is recorded by stopping
 * the editor, running the recorder, writing its file and feeding the recorder's result back.
 * Shared state is set up in NotesFixtures before each test and released after it.
 */
package com.mimevia.tools.ideagrowr.notes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import com.mimevia.tools.ideagrowr.note.AddPictureDialog
import com.mimevia.tools.ideagrowr.note.AddTagDialog
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.note.RecordAudioActivity
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.answer
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.app
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.click
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.follow
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.idea
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.idle
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.intent
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.next
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.shown
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.start
import com.mimevia.tools.ideagrowr.notes.NotesFixtures.writePng
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.widgets.CreateIdeaAllWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The note editor: text notes, pictures, audio, tags, back and drafts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteEditorTest {

    @Before
    fun setUp() = NotesFixtures.setUp()

    @After
    fun tearDown() = NotesFixtures.release()

    /**
     * Every stored note of any idea; tests call single() on it to check that exactly one note was
     * saved.
     */
    private fun notes(): List<Answer> = Select().from(Answer::class.java).execute()

    private fun type(editor: Activity, text: String) = editor.findViewById<EditText>(R.id.etCreateNote).setText(text)

    /**
     * Name of the idea selected in the editor's idea spinner, read through the item's toString.
     */
    private fun spinnerIdea(editor: Activity) = editor.findViewById<Spinner>(R.id.spCreateNoteAllIdeas).selectedItem.toString()

    /**
     * Opens the editor in writeForIdea mode with the idea's id.
     */
    private fun newNoteFor(idea: Idea) =
        start(CreateNoteActivity::class.java, intent(CreateNoteActivity::class.java, "type" to "writeForIdea", "ideaId" to idea.id))

    /**
     * Edit mode is given both the note's id and its parent idea's id.
     */
    private fun editNote(note: Answer) = start(CreateNoteActivity::class.java,
        intent(CreateNoteActivity::class.java, "type" to "edit", "answerId" to note.id, "ideaId" to note.parentIdea.id))

    /**
     * A loaded picture shows the preview layout and hides the add-picture link; the drawable may
     * be set after the layout shows, hence waitFor before the null check.
     */
    private fun assertPreviewShown(editor: Activity) {
        assertEquals(View.VISIBLE, shown(editor, R.id.layPreview))
        assertEquals(View.GONE, shown(editor, R.id.tvNoteAddPicture))
        val preview = editor.findViewById<ImageView>(R.id.imPreview)
        NotesFixtures.waitFor { preview.drawable != null }
        assertNotNull(preview.drawable)
    }

    /** Opens the add-picture dialog, taps option [index] (0 camera, 1 gallery) and returns the intent sent. */
    private fun addPicture(editor: CreateNoteActivity, index: Int): Intent {
        click(editor, R.id.tvNoteAddPicture)
        // The dialog is found through its fragment tag addPictureDialog; the tapped item starts an
        // intent, which next() then returns.
        val dialog = (editor.supportFragmentManager.findFragmentByTag("addPictureDialog") as AddPictureDialog).dialog
        shadowOf(dialog as AlertDialog).clickOnItem(index)
        idle()
        return next(editor)
    }

    /** Taps the preview and picks option [index] (0 view, 1 edit, 2 delete). */
    private fun pictureOption(editor: Activity, index: Int) {
        click(editor, R.id.layPreview)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        idle()
    }

    /** Records [ms] of audio through RecordAudioActivity; the run writes the microphone's file. */
    private fun record(editor: CreateNoteActivity, ms: Int) {
        click(editor, R.id.tvNoteAddSound)
        val request = next(editor)
        // The editor is paused and stopped as when the recorder covers it; afterwards it is
        // restarted, handed the result and resumed in that order, as on a real return.
        val editorScreen = NotesFixtures.controller(editor).pause().stop()
        val recorder = start(RecordAudioActivity::class.java, request)
        val status = recorder.findViewById<TextView>(R.id.tvRecordAudioStatus)
        click(recorder, R.id.bRecordAudio)
        // The permission is granted and the result delivered only if the recorder asked; once the
        // app holds it, no request is made and this is skipped.
        if (shadowOf(recorder).lastRequestedPermission != null) { // the user allows the microphone
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            recorder.onRequestPermissionsResult(350, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertEquals(app().getString(R.string.notes_recording), status.text)
        // The recording file is written here with ms of audio under the recorder's temp name, and
        // audioKnown is given the same length for the editor's myrecording.mp4 path.
        NotesFixtures.writeAmr(File(recorder.externalCacheDir, RecordAudioActivity.getTempAudioFileName()), ms)
        NotesFixtures.audioKnown(ms, File(editor.externalCacheDir, "myrecording.mp4").path)
        click(recorder, R.id.bRecordAudio)
        assertEquals(app().getString(R.string.notes_recorded), status.text)
        click(recorder, R.id.bRecordAudioDone)
        assertTrue(recorder.isFinishing)
        editorScreen.restart()
        // The recorder's own result code is passed back with no data, so the editor cannot rely on
        // result data to find the recording.
        shadowOf(editor).receiveResult(request, shadowOf(recorder).resultCode, null)
        editorScreen.resume()
        idle()
    }

    @Test
    fun quickNoteFromMainScreenIsSavedForTheChosenIdeaAndOpensItsNotes() {
        val garden = idea("Garden", daysAgo = 3)
        idea("Bakery", daysAgo = 1)
        idea("Zoo", daysAgo = 5)
        val main = start(MainActivity::class.java, intent(MainActivity::class.java))
        click(main, R.id.bWriteNote)
        val editor = follow(main, CreateNoteActivity::class.java)
        assertEquals("Bakery", spinnerIdea(editor)) // the last changed idea

        // Saving with no text shows a toast and stores nothing.
        click(editor, R.id.bCreateNoteSave)
        assertEquals(app().getString(R.string.toastNoNoteText), ShadowToast.getTextOfLatestToast())
        assertTrue(notes().isEmpty())

        editor.findViewById<Spinner>(R.id.spCreateNoteAllIdeas).setSelection(1) // Zoo, Garden, Bakery
        idle()
        type(editor, "Plant tomatoes")
        click(editor, R.id.bCreateNoteSave)
        val note = notes().single()
        assertEquals("Plant tomatoes", note.text)
        assertEquals("text", note.type)
        assertEquals(garden.id, note.parentIdea.id)
        // After saving, the editor opens the notes list of the chosen idea and finishes.
        val list = next(editor)
        assertEquals(AllNotesActivity::class.java.name, list.component?.className)
        assertEquals(garden.id, list.getLongExtra("ideaId", 0))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun quickNoteFromTheWidgetUsesTheLastChangedIdeaOrSendsToMainWithoutIdeas() {
        val manager = shadowOf(AppWidgetManager.getInstance(app()))
        val widgetId = manager.createWidget(CreateIdeaAllWidget::class.java, R.layout.widget_4_1)
        // The widget is updated explicitly before its create-note target is clicked.
        MyMethods.updateWidget(app(), AppWidgetManager.getInstance(app()), intArrayOf(widgetId))
        manager.getViewFor(widgetId).findViewById<View>(R.id.icWidgetCreateNote).performClick()
        val fromWidget = shadowOf(app()).nextStartedActivity
        assertEquals(CreateNoteActivity::class.java.name, fromWidget.component?.className)

        // With no ideas stored, the editor sends the user to MainActivity with a toast extra and
        // finishes.
        val empty = start(CreateNoteActivity::class.java, fromWidget)
        val toMain = next(empty)
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        assertEquals(app().getString(R.string.toastNoIdeaForNoteFound), toMain.getStringExtra("toast"))
        assertTrue(empty.isFinishing)

        idea("Garden", daysAgo = 3)
        val bakery = idea("Bakery", daysAgo = 1)
        // The same widget intent, once ideas exist, preselects the most recently changed idea.
        val editor = start(CreateNoteActivity::class.java, fromWidget)
        assertEquals("Bakery", spinnerIdea(editor))
        type(editor, "Bread with olives")
        click(editor, R.id.bCreateNoteSave)
        assertEquals(bakery.id, notes().single().parentIdea.id)
    }

    @Test
    fun noteForAGivenIdeaPreselectsItFromOverviewAndNotesList() {
        idea("Bakery", daysAgo = 1)
        val garden = idea("Garden", daysAgo = 3)
        val overview = start(OverviewActivity::class.java, intent(OverviewActivity::class.java, "ideaId" to garden.id))
        click(overview, R.id.bOverviewWriteFirstNote)
        val editor = follow(overview, CreateNoteActivity::class.java)
        assertEquals("Garden", spinnerIdea(editor))
        assertEquals(app().getString(R.string.title_activity_create_note), editor.title)

        val list = start(AllNotesActivity::class.java, intent(AllNotesActivity::class.java, "ideaId" to garden.id))
        // The notes list's new-note menu item also preselects the list's idea.
        shadowOf(list).clickMenuItem(R.id.action_newNote)
        val fromList = follow(list, CreateNoteActivity::class.java)
        assertEquals("Garden", spinnerIdea(fromList))
        type(fromList, "Compost corner")
        click(fromList, R.id.bCreateNoteSave)
        assertEquals(garden.id, notes().single().parentIdea.id)
    }

    @Test
    fun sharedTextFillsTheNoteAndASharedImageIsPreviewedAndSaved() {
        val bakery = idea("Bakery", daysAgo = 1)
        idea("Garden", daysAgo = 3)
        val sendText = intent(CreateNoteActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        // ACTION_SEND with text/plain puts EXTRA_TEXT into the note field unchanged.
        val text = start(CreateNoteActivity::class.java, sendText.putExtra(Intent.EXTRA_TEXT, "Sourdough https://bread.example"))
        assertEquals("Sourdough https://bread.example", text.findViewById<EditText>(R.id.etCreateNote).text.toString())

        // A 120x80 PNG shared as a file Uri; the saved picture must be a byte-for-byte copy of it.
        val shared = writePng(File(app().getExternalFilesDir("Pictures"), "shared.png"), 120, 80)
        val sendImage = intent(CreateNoteActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
        val image = start(CreateNoteActivity::class.java, sendImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        assertPreviewShown(image)
        // Shared content preselects the most recently changed idea, Bakery.
        assertEquals("Bakery", spinnerIdea(image))
        type(image, "Shop window")
        click(image, R.id.bCreateNoteSave)
        val note = notes().single()
        assertEquals("picture", note.type)
        assertEquals(bakery.id, note.parentIdea.id)
        assertTrue(File(note.pictureFilename).readBytes().contentEquals(shared.readBytes()))
    }

    @Test
    fun cameraPictureIsPreviewedAndSavedInTheMediaFolder() {
        val editor = newNoteFor(idea("Garden"))
        val capture = addPicture(editor, 0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera is asked to write to a content Uri under the app's FileProvider authority;
        // the test writes the photo through that Uri itself.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.mimevia.tools.ideagrowr.fileprovider", output.authority)
        // the camera writes its photo at EXTRA_OUTPUT and answers OK
        val photo = writePng(File(editor.cacheDir, "camera.png"), 320, 240)
        // use closes the stream, so all bytes are written before the result arrives.
        editor.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertPreviewShown(editor)

        type(editor, "Raised bed plan")
        click(editor, R.id.bCreateNoteSave)
        val note = notes().single()
        assertEquals("picture", note.type)
        // The picture lands in the media folder with its width, height and size in KiB, counted as
        // bytes / 1024 rounded down (a 5,000-byte file gives 4).
        assertEquals(NotesFixtures.mediaDir(), File(note.pictureFilename).parentFile)
        assertEquals(320, note.width)
        assertEquals(240, note.height)
        assertEquals(photo.length() / 1024, note.pictureFilesize.toLong())
        assertTrue(File(note.pictureFilename).readBytes().contentEquals(photo.readBytes()))
    }

    @Test
    fun galleryPictureIsCopiedPreviewedAndSaved() {
        val editor = newNoteFor(idea("Garden"))
        val pick = addPicture(editor, 1)
        // The started intent wraps the gallery request, so the ACTION_PICK intent is read from its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = writePng(File(editor.getExternalFilesDir("DCIM"), "roses.png"), 200, 300)
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertPreviewShown(editor)
        // A second pick whose address gives no file keeps the first picture.
        shadowOf(editor).receiveResult(addPicture(editor, 1), Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery.example/images/7")))
        idle()
        type(editor, "Roses by the fence")
        click(editor, R.id.bCreateNoteSave)
        val note = notes().single()
        // Height 300 comes from the first, 200x300 picture, so the failed second pick changed
        // nothing.
        assertEquals(300, note.height)
        assertTrue(File(note.pictureFilename).readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun pictureOptionsViewEditAndDeleteThenSavingRemovesTheFile() {
        // An existing note with a picture; its saved file must stay on disk until the edited note
        // is saved.
        val note = NotesFixtures.mediaNote(idea("Garden"), "Old shed", 2, picture = 160)
        val savedPicture = File(note.pictureFilename)
        val editor = editNote(note)
        assertPreviewShown(editor)
        // Working copy of the picture in the external cache: viewing leaves it in place and the
        // external editor's output lands in it.
        val temp = File(editor.externalCacheDir, "temp.png")

        pictureOption(editor, 0)
        val viewer = follow(editor, ViewPictureActivity::class.java)
        val image = viewer.findViewById<ImageView>(R.id.ivPictureView)
        NotesFixtures.waitFor { image.drawable != null }
        assertNotNull(image.drawable)
        // The viewer is closed completely; the editor's temp.png must still exist afterwards.
        NotesFixtures.controller(viewer).pause().stop().destroy()
        assertTrue(temp.exists())

        pictureOption(editor, 1)
        val chooser = next(editor)
        val edit = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals("image/*", edit.type)
        // Both read and write grants must be set on the edit intent so the outside editor can
        // overwrite the picture.
        val readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(readWrite, edit.flags and readWrite)
        // the picture editor saves into the given picture and answers OK
        val edited = writePng(File(editor.cacheDir, "edited.png"), 90, 60)
        editor.contentResolver.openOutputStream(edit.data!!)!!.use { it.write(edited.readBytes()) }
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null)
        idle()
        assertPreviewShown(editor)
        assertTrue(temp.readBytes().contentEquals(edited.readBytes()))

        // Delete hides the preview and shows the notice that changes apply on save, while the
        // saved file stays on disk for now.
        pictureOption(editor, 2)
        assertEquals(View.GONE, shown(editor, R.id.layPreview))
        assertEquals(View.VISIBLE, shown(editor, R.id.tvNoteAddPicture))
        assertEquals(View.VISIBLE, shown(editor, R.id.tvChangesPermantentAfterSave))
        assertTrue(savedPicture.exists())

        record(editor, 1500) // leaving for the recorder and coming back keeps the picture deleted
        assertEquals(View.GONE, shown(editor, R.id.layPreview))
        // Saving through the menu applies the deletion: the type becomes audio, pictureFilename is
        // empty, the recording is stored and the old picture file is gone.
        shadowOf(editor).clickMenuItem(R.id.action_saveEditNote)
        idle()
        val saved = notes().single()
        assertEquals(note.id, saved.id)
        assertEquals("audio", saved.type)
        assertEquals("", saved.pictureFilename)
        assertTrue(File(saved.filename).exists())
        assertFalse(savedPicture.exists())
    }

    @Test
    fun recordedAudioShowsItsLengthPlaysStopsIsRemovedAndIsSavedWithAPicture() {
        val editor = newNoteFor(idea("Garden"))
        // Media players from the fixtures; the last one is the player the play button used.
        val players = NotesFixtures.players()
        record(editor, 2500)
        val play = editor.findViewById<Button>(R.id.bNotePlaySound)
        val temp = File(editor.externalCacheDir, "myrecording.mp4")
        // 2500 ms is labelled 2s, and 1200 ms later gives 1s, so the length is shown in whole
        // seconds rounded down.
        assertEquals("2s", play.text.toString())
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.VISIBLE, shown(editor, R.id.bNoteRemoveSound))
        assertEquals(View.GONE, shown(editor, R.id.tvNoteAddSound))

        click(editor, R.id.bNotePlaySound)
        assertEquals(State.STARTED, players.last().state)
        assertEquals(DataSource.toDataSource(temp.path), players.last().dataSource)
        assertEquals(View.VISIBLE, shown(editor, R.id.bNoteStopSound))
        click(editor, R.id.bNoteStopSound)
        // Stopping ends the player and shows the play button again.
        assertEquals(State.END, players.last().state)
        assertEquals(View.VISIBLE, play.visibility)
        click(editor, R.id.bNotePlaySound)
        // 3000 ms runs past the 2500 ms recording, so playback ending on its own must swap stop
        // back to play.
        NotesFixtures.idleFor(3000) // plays to its end
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.GONE, shown(editor, R.id.bNoteStopSound))

        click(editor, R.id.bNoteRemoveSound)
        assertEquals(View.GONE, play.visibility)
        assertEquals(View.VISIBLE, shown(editor, R.id.tvNoteAddSound))
        // Removing the sound also deletes the temp recording file.
        assertFalse(temp.exists())

        record(editor, 1200)
        assertEquals("1s", play.text.toString())
        val pick = addPicture(editor, 1)
        val picked = writePng(File(editor.getExternalFilesDir("DCIM"), "bed.png"), 64, 48)
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        type(editor, "Birdsong at dawn")
        click(editor, R.id.bCreateNoteSave)
        val note = notes().single()
        // A note with both media has the type "picture audio", and its audio file sits in the
        // media folder.
        assertEquals("picture audio", note.type)
        assertEquals(NotesFixtures.mediaDir(), File(note.filename).parentFile)
        // 6 + 60 * 32 = 1926 bytes, the file of the second, 1200 ms recording, so the removed
        // first recording is not what was saved.
        assertEquals(6 + 60 * 32L, File(note.filename).length())
        assertEquals(64, note.width)
    }

    @Test
    fun tagDialogSuggestsHashtagsAndIdeaNamesFilteredAsYouTypeAndAppendsTheTag() {
        val garden = idea("Garden")
        idea("Big Plan")
        idea("Bakery")
        NotesFixtures.note(garden, "Turn the #compost heap", 2)
        NotesFixtures.note(garden, "#Seeds\n#water daily", 1)
        val editor = newNoteFor(garden)
        val note = editor.findViewById<EditText>(R.id.etCreateNote)
        type(editor, "Buy soil")
        fun tagDialog(): AlertDialog {
            click(editor, R.id.tvNoteAddTag)
            return (editor.supportFragmentManager.findFragmentByTag("addTagDialog") as AddTagDialog).dialog as AlertDialog
        }
        fun ok(dialog: AlertDialog, typed: String) {
            dialog.findViewById<EditText>(R.id.etTag).setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }

        val dialog = tagDialog()
        val tag = dialog.findViewById<EditText>(R.id.etTag)
        val suggestions = dialog.findViewById<RecyclerView>(R.id.rvTags)
        // Hashtags from the idea's notes come lower-cased and cut at the first space or newline,
        // then idea names with spaces removed, each group in alphabetical order.
        assertEquals(listOf("#compost", "#seeds", "#water", "Bakery", "BigPlan", "Garden"), NotesFixtures.chips(suggestions))
        // Filtering is a case-insensitive substring match: "s" keeps #compost and #seeds, and
        // "#SE" then keeps only #seeds, with the # part of the match.
        tag.setText("s")
        NotesFixtures.waitFor { suggestions.adapter!!.itemCount == 2 }
        assertEquals(listOf("#compost", "#seeds"), NotesFixtures.chips(suggestions))
        tag.setText("#SE")
        NotesFixtures.waitFor { suggestions.adapter!!.itemCount == 1 }
        suggestions.getChildAt(0).performClick()
        // Tapping a suggestion fills the field with it minus the leading #.
        assertEquals("seeds", tag.text.toString())
        ok(dialog, tag.text.toString())
        // OK appends the tag on a new line, with the # added back.
        assertEquals("Buy soil\n#seeds", note.text.toString())

        // Blank input adds nothing, and " #Big Plan " is trimmed, keeps a single # and has its
        // inner space turned into "-".
        ok(tagDialog(), "   ")
        assertEquals("Buy soil\n#seeds", note.text.toString())
        ok(tagDialog(), " #Big Plan ")
        assertEquals("Buy soil\n#seeds\n#Big-Plan", note.text.toString())
    }

    @Test
    fun backWithChangesAsksToSaveYesKeepsTheMediaNoKeepsTheNote() {
        val garden = idea("Garden")
        val pond = NotesFixtures.mediaNote(garden, "Pond", 2, picture = 120, audioMs = 800)
        val shed = NotesFixtures.mediaNote(garden, "Shed", 3, picture = 100)
        NotesFixtures.audioKnown(800)
        val editor = editNote(pond)
        type(editor, "Pond with lilies")
        editor.onBackPressed()
        // Yes saves the typed text and keeps both media files, then opens the notes list for the
        // note's idea.
        answer(AlertDialog.BUTTON_POSITIVE)
        val saved = Model.load(Answer::class.java, pond.id)
        assertEquals("Pond with lilies", saved.text)
        assertEquals("picture audio", saved.type)
        assertTrue(File(saved.pictureFilename).exists() && File(saved.filename).exists())
        assertEquals(garden.id, next(editor).getLongExtra("ideaId", 0))

        val other = editNote(shed)
        type(other, "Shed with frogs")
        other.onBackPressed()
        // No keeps the stored text and picture, deletes the temp copy and returns to the notes
        // list.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Shed", Model.load(Answer::class.java, shed.id).text)
        assertTrue(File(shed.pictureFilename).exists())
        assertFalse(File(other.externalCacheDir, "temp.png").exists())
        assertEquals(AllNotesActivity::class.java.name, next(other).component?.className)

        val quick = start(CreateNoteActivity::class.java, intent(CreateNoteActivity::class.java, "type" to "quickWrite"))
        quick.onBackPressed() // nothing typed: no question
        assertEquals(MainActivity::class.java.name, next(quick).component?.className)
    }

    @Test
    fun aDraftIsKeptWhenLeavingAndClearedBySaving() {
        idea("Garden")
        val quickWrite = intent(CreateNoteActivity::class.java, "type" to "quickWrite")
        val first = start(CreateNoteActivity::class.java, quickWrite)
        type(first, "Half a thought")
        // Leaving by pause and stop keeps the typed text as a draft that the next quickWrite
        // editor shows.
        NotesFixtures.controller(first).pause().stop()
        val second = start(CreateNoteActivity::class.java, quickWrite)
        assertEquals("Half a thought", second.findViewById<EditText>(R.id.etCreateNote).text.toString())
        click(second, R.id.bCreateNoteSave)
        // After saving, pausing must not store the text as a draft again, so the third editor
        // opens empty.
        NotesFixtures.controller(second).pause()
        val third = start(CreateNoteActivity::class.java, quickWrite)
        assertEquals("", third.findViewById<EditText>(R.id.etCreateNote).text.toString())
    }

    @Test
    fun recorderBackDropsTheRecordingAndADeniedMicrophoneRecordsNothing() {
        val recorder = start(RecordAudioActivity::class.java, intent(RecordAudioActivity::class.java))
        click(recorder, R.id.bRecordAudio)
        // A denied microphone shows a toast and leaves the button reading record.
        recorder.onRequestPermissionsResult(350, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app().getString(R.string.toastPermissionDeniedNoAudioRecord), ShadowToast.getTextOfLatestToast())
        assertEquals(app().getString(R.string.notes_record), recorder.findViewById<Button>(R.id.bRecordAudio).text)

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(recorder, R.id.bRecordAudio)
        val file = NotesFixtures.writeAmr(File(recorder.externalCacheDir, RecordAudioActivity.getTempAudioFileName()), 600)
        // Back after recording cancels the result, finishes the screen and deletes the recording
        // file.
        recorder.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).resultCode)
        assertTrue(recorder.isFinishing)
        assertFalse(file.exists())
    }
}
