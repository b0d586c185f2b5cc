/*
 * Lets the user write or edit a note (an Answer) that belongs to an idea and can carry one audio
 * recording and one picture besides its text. Media are staged in two fixed temp files in the
 * external cache; recording, camera, gallery and external-editor activities report back through
 * request codes in onActivityResult. Those results pass through storage-permission checks into
 * loaders that copy files into the temp paths, set hasAudio or hasPicture and update the preview.
 * On save, the temp files are turned into media files, getAnswerType picks the type from which of
 * them exist, the Answer is written through ActiveAndroid, the temps are deleted and
 * AllNotesActivity opens. Unsaved text is kept as a draft in default shared preferences on pause
 * unless discardDraft is set, and onCreate must bind views before any setup runs.
 */
package com.mimevia.tools.ideagrowr.note

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.notes.ViewPictureActivity
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.util.StorageAccess
import com.squareup.picasso.Picasso

import app.ideas.IdeaListItem

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale


/**
 * Also receives callbacks from the two dialogs: onTagAdded from AddTagDialog, and onSelectPicture
 * and onTakePicture from AddPictureDialog.
 */
class CreateNoteActivity : AppCompatActivity(), AddTagDialog.AddTagDialogListener,
    AddPictureDialog.AddPictureDialogListener {

    /**
     * When true, onPause blanks the stored draft text instead of saving the current text; set by
     * saving, deleting, opening an answer for edit and openNotesAndFinish.
     */
    private var discardDraft: Boolean = false
    /**
     * Cached intent extras read later by the setup methods; onCreateOptionsMenu assigns it again.
     */
    private var intentExtras: Bundle? = null
    /**
     * Kept in a field so the dialog button lambdas in backAndCheck can reach the chosen target.
     */
    private var backIntent: Intent? = null
    /**
     * Holds the stored answer's audio file as resolved through FileUtils.getCurrentMediaFilePath.
     */
    private var answerAudioFile: File? = null
    private var audioFile: File? = null //will hold path to temp audio file initially before saving it
    private var answerPictureFile: File? = null
    private var pictureFile: File? = null //will hold path to temp picture
    private var hasAudio: Boolean = false //has any audio, not necessarily had in saved answer
    private var hasPicture: Boolean = false //has any picture, not necessarily had in saved answer
    /**
     * 0 means no idea chosen yet. It is set by the setup methods, the spinner and shared pictures,
     * and saveNote loads the parent Idea with it.
     */
    private var ideaId: Long = 0
    /**
     * Read from the "answerId" extra in edit mode, and used by the delete dialog to load the row
     * it removes.
     */
    private var answerId: Long = 0
    private var answer: Answer? = null
    /**
     * Set by importAudioFile and by removing the sound, and reset after loading from an answer so
     * an unchanged edit does not count as a change in isSomethingChanged.
     */
    private var audioChanged: Boolean = false
    /**
     * Same rule as audioChanged, for the picture: imports and deletion set it, loading from an
     * answer resets it.
     */
    private var pictureChanged: Boolean = false
    /**
     * Compared with Idea.getLatestIdeaId() in setupQuickWrite and written under "audioresult"
     * before recording.
     */
    private val noIdeaId = -1
    /**
     * Created with the activity. playAudio releases and replaces it, and stopAudioPlayback
     * releases it and sets it to null.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    /**
     * Each permission check stores its continuation here before requesting, and
     * onRequestPermissionsResult runs it on a grant; only the most recent flow survives.
     */
    private var onPermissionGranted: () -> Unit = {} //the flow that asked for the storage permission
    /**
     * Text the note had when opened for edit, otherwise empty, so any text in the editor of a new
     * note counts as a change.
     */
    private var originalText: String = ""
    /**
     * One of "writeForIdea", "quickWrite" or "edit", or a type from the intent; it picks the setup
     * method, the back target and whether saving updates an existing answer.
     */
    private var activityType: String = ""
    private var noteText: String = ""
    private lateinit var noteEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var addSoundView: TextView
    private lateinit var addPictureView: TextView
    private lateinit var addTagView: TextView
    private lateinit var ideaSpinner: Spinner
    private lateinit var permanentChangesHint: TextView
    private lateinit var playSoundButton: Button
    private lateinit var stopSoundButton: Button
    private lateinit var removeSoundButton: Button
    private lateinit var previewLayout: RelativeLayout
    private lateinit var previewImage: ImageView
    /**
     * The four delete dialog strings are filled by loadDeleteStrings during onCreate.
     */
    private var deleteDialogTitle = ""
    private var deleteDialogMessage = ""
    private var deleteDialogConfirm = ""
    private var deleteDialogCancel = ""
    /**
     * Every item added in loadIdeaSpinner is non-null, so spinner position i maps straight to
     * ideas[i].
     */
    private var ideas: ArrayList<IdeaListItem?>? = null

    /**
     * Labels for the picture options dialog; showPictureOptions finds the chosen option by
     * comparing labels, so they must be loaded by loadPictureOptionStrings before it opens.
     */
    companion object {
        private var viewPictureOption: String? = null
        private var editPictureOption: String? = null
        private var deletePictureOption: String? = null
        private var pictureOptionsTitle: String? = null

    }

    /**
     * Fills the idea spinner and keeps ideaId in step with it; it runs after handleIncomingSetType
     * so the id resolved there can be preselected.
     */
    private fun loadIdeaSpinner() {
        ideas = ArrayList()  //ArrayList that will hold a list of idea objects, that will be used as spinners content (using the limited idea object just to show id, name and dates)
        //load ideas
        val tempIdeas = Idea.getAllIdeas() //data objects
        // Within {} is the code block to create a new transaction and
        // begin the SQL transaction.
        ActiveAndroid.beginTransaction()
        // setTransactionSuccessful is reached only if the whole loop finishes, and the finally
        // block ends the transaction even when the loop throws.
        try {
            // Read data in your transaction here.
            for (idea in tempIdeas) {
                ideas?.add(
                    IdeaListItem(
                        idea.id,
                        idea.name,
                        idea.dateCreated.time,
                        idea.dateChanged.time
                    ))
            }

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            // The finally block, which is required, calls endTransaction.
            ActiveAndroid.endTransaction()
        }

        // The spinner lists ideas in the reverse of the order Idea.getAllIdeas() returns.
        ideas?.reverse()

        //user at some point will see (and select) the name of the idea
        val spinnerNames: ArrayList<String> = ArrayList() //names shown by the spinner
        ideas?.forEach {
            if (it != null) {
                spinnerNames.add(it.name)
            }
        }

        // The adapter holds only the names; the matching ids stay in ideas at the same positions.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            spinnerNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ideaSpinner.adapter = adapter

        //preselect spinner if ideaId
        if (ideaId != 0L) {
            ideas?.let { list ->
                for (index in list.indices) {
                    val idea = list[index]
                    if (idea != null && idea.ideaId == ideaId) {
                        ideaSpinner.setSelection(index)
                    }
                }
            }
        }

        // A Spinner also reports the selection it shows at layout, not only user taps, so the
        // shown item's id replaces ideaId even without user action.
        ideaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position indexes ideas directly; see the note on the ideas field.
                ideas?.get(position)?.let { ideaId = it.ideaId }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                //nothing to do
            }
        }

    }

    /**
     * Removes both fixed temp files and the recorder's own temp output; called after saving, when
     * leaving without saving and after deleting a note.
     */
    private fun deleteTempFiles() {
        val audioTemp = this.getMediaFile(App.MediaType.AUDIO)
        if(audioTemp != null && audioTemp.exists()) {
            audioTemp.delete()

        }

        val pictureTemp = this.getMediaFile(App.MediaType.PICTURE)
        if (pictureTemp != null && pictureTemp.exists()) {
            pictureTemp.delete()
        }

        // loadRecordedAudio only checks whether this recording exists, so leaving it behind would
        // let a discarded recording be attached to the next note.
        val audioTempExternal = File(this.externalCacheDir,
            RecordAudioActivity.getTempAudioFileName()
        )
        if(audioTempExternal.exists()) {
            audioTempExternal.delete()
        }
    }

    /**
     * The result comes back to onActivityResult under code 250, which leads to
     * checkPermissionThenLoadAudio.
     */
    private fun startAudioRecording() {
        //prepare shared prefs
        this.getPreferences(Context.MODE_PRIVATE).edit().putInt("audioresult", noIdeaId).apply()
        //start activity to get audio recording (with Intent)
        startActivityForResult(
            Intent(applicationContext, RecordAudioActivity::class.java),
            250
        )
    }

    /**
     * Copies importFile over the fixed audio temp file, marks the audio as changed and returns the
     * temp file.
     */
    private fun importAudioFile(importFile: File): File {
        val audioFile = this.getMediaFile(App.MediaType.AUDIO)
        // Removes an earlier import so the copy starts from a fresh file.
        if (audioFile.exists()) {
            //clear previous import
            audioFile.delete()
        }

        App.copyFile(importFile, audioFile)

        audioChanged = true

        return audioFile
    }


    /**
     * The idea id goes to the dialog under "ideaId", and a chosen tag comes back through
     * onTagAdded.
     */
    private fun showTagDialog() {
        val tagDialog = AddTagDialog()
        // Pass the current ideaId to the dialog
        val args = Bundle()
        args.putLong("ideaId", ideaId) // Pass the idea ID
        tagDialog.arguments = args

        tagDialog.show(supportFragmentManager, "addTagDialog")
    }

    /* AUDIO RELATED METHODS */
    private fun loadAudioFromAnswer(answer: Answer?) {
        // Edits work on a copy in the temp file, so the stored recording stays untouched until
        // saveNote replaces it; audioChanged is reset because loading is not a user change.
        if (answer != null) {
            val currentAudioPath = FileUtils.getCurrentMediaFilePath(answer.filename) //switch to current media path

            val answerAudio = File(currentAudioPath)
            answerAudioFile = answerAudio

            // If the stored recording is missing, audioFile keeps its earlier value and no copy is
            // made.
            if (answerAudio.exists()) {
                audioFile = importAudioFile(answerAudio)
                audioChanged = false
            }
        }
    }

    /**
     * Shows the length in whole seconds on the play button, with a minimum of 1: 2750 ms gives
     * "2s" and 400 ms gives 0, which is raised to "1s".
     */
    private fun showAudioDuration(audioFile: File?) {
        var seconds: Int
        var audioDuration: Int
        //get audio length
        if (audioFile != null && audioFile.exists()) {
            audioDuration = getAudioDuration(audioFile)
            seconds = audioDuration / 1000
            if (seconds == 0) {
                seconds = 1
            }
            // getAudioDuration returns -1 when it could not read the length, and in that case the
            // button is not shown.
            if (audioDuration != -1) {
                playSoundButton.visibility = View.VISIBLE
                playSoundButton.text = String.format("%ds", seconds)
            }
        } //audio file exists
    }

    /**
     * Creates the "ig" folder in the external cache (mkdirs also succeeds when it already exists)
     * and points both media fields at the fixed temp paths used by every import, capture and save.
     */
    private fun prepareCacheFiles() {
        //create temp folder if it doesnt exist
        val tempFolder = File(externalCacheDir, "/ig/")
        tempFolder.mkdirs()

        pictureFile = getMediaFile(App.MediaType.PICTURE)
        audioFile = getMediaFile(App.MediaType.AUDIO)
    }

    /**
     * Each option is matched by its label. View opens the temp picture full screen, Edit hands it
     * to an external editor, and Delete removes it.
     */
    private fun showPictureOptions() {
        val items: Array<CharSequence?> = arrayOf(viewPictureOption, editPictureOption, deletePictureOption)

        val optionsBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        optionsBuilder.setTitle(pictureOptionsTitle)
        optionsBuilder.setItems(items) { dialog: DialogInterface?, item: Int ->
            when (items[item]) {
                viewPictureOption -> {
                    //View picture FullScreen
                    val intentAnswerPicture =
                        Intent(this@CreateNoteActivity, ViewPictureActivity::class.java)
                    // The viewer gets the absolute file path under "pictureURI", not a content
                    // URI.
                    intentAnswerPicture.putExtra("pictureURI", pictureFile?.absolutePath)
                    startActivity(intentAnswerPicture)
                }

                editPictureOption -> {
                    //Creating intent for editing picture externally
                    val editIntent = Intent(Intent.ACTION_EDIT)
                    val file = pictureFile
                    if (file != null) {
                        // Wrap the file with FileProvider
                        val fileUri = FileProvider.getUriForFile(
                            this@CreateNoteActivity,
                            getPackageName() + ".fileprovider",
                            file
                        )
                        // The read and write grants let the chosen editor overwrite temp.png in
                        // place through the FileProvider URI.
                        editIntent.setDataAndType(fileUri, "image/*") // Set the URI and type
                        editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        editIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile)) // Set EXTRA_OUTPUT to the URI

                        val chooser = Intent.createChooser(editIntent, null)
                        // Code 150 comes back as checkPermissionThenPreview, which reloads the
                        // thumbnail of the edited file.
                        startActivityForResult(chooser, 150)
                    }
                }

                // Only the temp picture is deleted here. The stored picture of an edited answer
                // remains until saveNote, which is why permanentChangesHint is shown.
                deletePictureOption -> {
                    previewLayout.visibility = View.GONE
                    addPictureView.visibility = View.VISIBLE
                    permanentChangesHint.visibility = View.VISIBLE
                    if (pictureFile != null) {
                        pictureFile?.delete()
                        pictureChanged = true

                    }
                    // hasPicture false stops onResume from bringing the preview back.
                    hasPicture = false
                }
            }
        }

        optionsBuilder.show()
    }

    /**
     * Copies importFile over the fixed picture temp file. On any exception it returns null and
     * pictureChanged stays as it was.
     */
    private fun importPictureFile(importFile: File?): File? {
        var pictureFile: File? = null

        try {
            pictureFile = getMediaFile(App.MediaType.PICTURE)

            // With a null importFile nothing is copied, yet the temp file is still returned and
            // marked as changed.
            importFile?.copyTo(pictureFile, overwrite = true)

            pictureChanged = true

        } catch (e: Exception) {
            e.printStackTrace()
            pictureFile = null
        }

        return pictureFile
    }

    /**
     * A failed copy leaves pictureFile null, and the following showPicture then shows the "No
     * picture received" toast.
     */
    private fun loadPictureFromAnswer(answer: Answer?) {
        if (answer != null) {
            val currentPicturePath = FileUtils.getCurrentMediaFilePath(answer.pictureFilename)

            answerPictureFile = File(currentPicturePath)

            pictureFile = importPictureFile(answerPictureFile)
            // Reset after the copy so an untouched picture does not count as a change.
            pictureChanged = false

        }
    }

    /**
     * Play and remove take the place of the add-sound entry while a recording is attached.
     */
    private fun showAudioControls() {
        playSoundButton.visibility = View.VISIBLE
        removeSoundButton.visibility = View.VISIBLE
        addSoundView.visibility = View.GONE
    }

    /**
     * Handles content shared into the app: "text/plain" fills the editor, and any other non-null
     * type is treated as a shared picture.
     */
    private fun handleIncomingIntent() {
        Log.v("CreateNoteActivity", "dealWithPossibleIncomingIntent() called with: ")
        val appLinkIntent = intent
        val appLinkType = appLinkIntent.type

        // A launch without a MIME type is not a share, so nothing happens.
        if (appLinkType != null) {
            Log.v(
                "CreateNoteActivity",
                "dealWithPossibleIncomingIntent() - intent.type = $appLinkType"
            )

            if(appLinkType == "text/plain") {
                //string incoming
                val textSharedToAppString: String? = appLinkIntent.getStringExtra(Intent.EXTRA_TEXT)
                noteEditText.setText(textSharedToAppString)

            } else if(Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
                //only case left is a shared picture
                onPermissionGranted = { handleIncomingPicture(appLinkIntent) }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                    handleIncomingPicture(appLinkIntent)
                } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, R.string.toastPermissionNeededToLoadPicture, Toast.LENGTH_SHORT).show()
                    // Both branches ask for the same permission; the rationale branch only adds a
                    // toast first.
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
                }
            } else {
                handleIncomingPicture(appLinkIntent)
            }
        }
    }

    /**
     * The thumbnail takes the place of the add-picture entry.
     */
    private fun showPicturePreview() {
        previewLayout.visibility = View.VISIBLE
        addPictureView.visibility = View.GONE
    }

    /**
     * On confirm it deletes the edited answer's files, the temp files and the database row, then
     * returns to the notes of the answer's idea.
     */
    private fun showDeleteDialog() {
        //show alertdialog asking to delete, with yes and no buttons
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(deleteDialogTitle)
            .setMessage(deleteDialogMessage)
            .setPositiveButton(deleteDialogConfirm
            ) { dialog, which ->

                //find answer for save purpose
                answer?.let { ideaId = it.parentIdea.id }

                // Prevents onPause from keeping the deleted note's text as a new draft.
                discardDraft = true

                //find answer in database for delete purpose
                val ans = Model.load(
                    Answer::class.java, answerId
                )

                //first, delete files
                ans.clearFile()
                // Files are cleared while the row still exists, before ans.delete() removes it.
                ans.clearPicture()

                //then delete all temp files
                deleteTempFiles()

                //then delete answer
                ans.delete()

                val backIntent = Intent(this, AllNotesActivity::class.java)
                backIntent.putExtra("ideaId", ideaId)
                startActivity(backIntent)

                finish()
            }
            .setNegativeButton(
                deleteDialogCancel
            ) { dialog, which ->
                //do nothing

            }
            .show()

    }

    /**
     * Ends playback and releases the player so the next playAudio builds a new one.
     */
    private fun stopAudioPlayback() {
        stopSoundButton.visibility = View.GONE
        // While the add-sound entry is visible no recording is attached, so the play button stays
        // hidden.
        if (!addSoundView.isShown) {
            playSoundButton.visibility = View.VISIBLE
        }
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null

    }

    /* SAVING METHODS */

    private fun saveAnswerByType(answer: Answer?, text: String, audioFile: File?, pictureFile: File?, answerType: String?) {
        answer?.setText(text)
        answer?.save()

        //save answer with right type
        when (answerType) {
            "audio" -> {
                saveAudioToAnswer(answer, audioFile)
                answer?.clearPicture()
            }
            "text" -> {
                saveTextToAnswer(answer)
                answer?.clearFile()
                answer?.clearPicture()
            }

            "picture audio" -> savePictureAndAudio(answer, pictureFile, audioFile)
            "picture" -> {
                savePictureToAnswer(answer, pictureFile)
                answer?.clearFile()
            }
        }
        // Persists the cleared fields, which the clear calls do not save by themselves here.
        answer?.save() //the cleared fields too
    }

    /**
     * Stores the path and the size in kilobytes of the audio file; the size comes from
     * getFileSizeKb.
     */
    private fun saveAudioToAnswer(answer: Answer?, audioFile: File?) {
        answer?.type = "audio"
        answer?.filename = audioFile?.path
        answer?.filesize = getFileSizeKb(audioFile)
        answer?.save()
    }

    /**
     * Shows the audio controls after a new recording, and shows the hint that changes become
     * permanent only on save.
     */
    private fun showAudioSavedState() {
        showAudioControls()
        permanentChangesHint.visibility = View.VISIBLE
        stopSoundButton.visibility = View.GONE
    }

    /**
     * Width and height come from a bounds-only decode of the same file, one decode for each value.
     */
    private fun savePictureToAnswer(answer: Answer?, pictureFile: File?) {
        answer?.type = "picture"
        answer?.pictureFilesize = getFileSizeKb(pictureFile)
        answer?.pictureFilename = pictureFile?.path
        answer?.width = getPictureWidth(pictureFile)
        answer?.height = getPictureHeight(pictureFile)
        answer?.save()
    }

    /**
     * Picks the type from which files exist on disk, not from the hasAudio and hasPicture flags.
     * For example, an existing audio file with a null picture gives "audio", and neither file
     * gives "text".
     */
    private fun getAnswerType(audioFile: File?, pictureFile: File?): String {
        val answerType : String
        if (audioFile != null && audioFile.exists()) {
            //has something of audio (with or without picture)
            if (pictureFile != null && pictureFile.exists()) {
                //has picture
                answerType = "picture audio"
            } else {
                //only audio
                answerType = "audio"
            }
        } else {
            //no audio
            if (pictureFile != null && pictureFile.exists()) {
                answerType = "picture"
            } else {
                //only text
                answerType = "text"
            }
        }
        return answerType
    }

    /**
     * Each helper sets its own type, so the type is set again afterwards to end as "picture
     * audio".
     */
    private fun savePictureAndAudio(answer: Answer?, pictureFile: File?, audioFile: File?) {
        saveAudioToAnswer(answer, audioFile)
        savePictureToAnswer(answer, pictureFile)
        answer?.type = "picture audio"
        answer?.save()
    }



    /* OTHER METHODS */

    private fun getAudioDuration(f: File): Int {
        var audioDuration = -1
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            if (f.exists()) {
                Log.v("CreateNoteActivity", "audio file path (for duration): " + f.absolutePath)
            }
            // use closes the stream once setDataSource has taken the descriptor.
            FileInputStream(f.absolutePath).use { mediaMetadataRetriever.setDataSource(it.fd) }
            val duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            audioDuration = duration!!.toInt()

        } catch (e: IllegalArgumentException) {
            Toast.makeText(
                this,
                "Audio file not found",
                Toast.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        } finally {
            // The retriever is released whether or not reading succeeded.
            mediaMetadataRetriever.release()
        }

        return audioDuration //duration in mili seconds
    }

    /**
     * Marks the answer as text-only; saveAnswerByType clears its media afterwards.
     */
    private fun saveTextToAnswer(answer: Answer?) {
        answer?.type = "text"
        answer?.save()
    }

    /**
     * The names are fixed, so there is only one pending recording and one pending picture at a
     * time, and every import overwrites them.
     */
    private fun getMediaFile(type: App.MediaType): File {

        val mediaStorageDir = this.externalCacheDir

        return when(type) {
            App.MediaType.AUDIO -> {
                File(mediaStorageDir, "myrecording.mp4")
            }
            App.MediaType.PICTURE -> {
                File(mediaStorageDir, "temp.png")
            }
        }
    }

    /**
     * Runtime permissions exist only from API 23. Below that, and from API 33 on (where the storage
     * permission is never granted and the app's own cache needs none), the camera starts directly.
     */
    private fun checkPermissionThenCapture() {
        // Stored first so that a later grant resumes the capture.
        onPermissionGranted = { launchCamera() }
        if(Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                launchCamera()
            } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, R.string.toastPermissionNeededToLoadPicture, Toast.LENGTH_SHORT).show()
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
            }
        } else {
            launchCamera()
        }
    }

    /**
     * Passes the FileProvider URI of temp.png as EXTRA_OUTPUT so the camera writes the full image
     * there. Code 100 comes back as checkPermissionThenLoadPicture.
     */
    private fun launchCamera() {
        val cIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val file = pictureFile
        if (file != null) {
            // Wrap the file with FileProvider
            val fileUri = FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".fileprovider",
                file
            )
            cIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        }

        // Launch the camera application
        startActivityForResult(cIntent, 100)

    }

    /**
     * Returns the answer's parent idea id, falls back to the latest idea when the parent is
     * missing, and returns 0 for a null answer or when the lookup throws.
     */
    private fun getIdeaIdOf(answer: Answer?): Long {
        var ideaId: Long = 0
        if (answer != null) {
            if (answer.parentIdea != null) {
                ideaId = answer.parentIdea.id
            } else {
                //answer exists but has no parent idea, fall back to the latest idea
                try {
                    ideaId = Idea.getLatestIdea().id
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return ideaId
    }

    /**
     * Whole kilobytes by integer division: 5000 bytes gives 4 and 1023 bytes gives 0; a missing
     * file has length 0 and gives 0.
     */
    private fun getFileSizeKb(theFile: File?): Int {
        return Integer.parseInt((if (theFile != null) theFile.length() / 1024 else null).toString())
    }

    /**
     * Decodes only the bounds (width and height) of a picture.
     */
    private fun decodePictureBounds(pictureFile: File?): BitmapFactory.Options {
        val path = pictureFile?.path
        val options = BitmapFactory.Options()
        // Only the header is read, so no bitmap is allocated; if decoding fails the out fields are
        // -1.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        return options
    }

    /**
     * Decodes the bounds again on each call; savePictureToAnswer calls both getters.
     */
    private fun getPictureHeight(pictureFile: File?): Int {
        val options = decodePictureBounds(pictureFile)
        return options.outHeight
    }

    private fun getPictureWidth(pictureFile: File?): Int {
        val options = decodePictureBounds(pictureFile)
        return options.outWidth
    }

    /**
     * Decides the screen mode. With no extras the screen is a quick write, with a "type" extra the
     * matching setup runs, and with extras but no type (for example a share) activityType becomes
     * "writeForIdea" and no setup runs, so shared text stays in the editor.
     */
    private fun handleIncomingSetType() {
        Log.v("CreateNoteActivity", "handleIncomingIntentToSetType()")
        //get the intent to know which screen type to show
        val extras = intent.extras
        intentExtras = extras

        if (extras != null) {
            // answer is still null when onCreate reaches this, so ideaId is 0 here.
            this.ideaId = getIdeaIdOf(answer)
            if (extras.getString("type") == null) {
                activityType = "writeForIdea"
            }
        }

        //also scan at this point if the intent contains a picture or string,
        // pass it on to correct method
        handleIncomingIntent()

        if (intent.extras != null) {
            val bundle = intentExtras
            if (bundle != null && bundle.getString("type") != null) {
                // An unknown type string is stored but runs no setup.
                activityType = bundle.getString("type").toString()
                when (activityType) {
                    "writeForIdea" -> setupWriteForIdea()
                    "quickWrite" -> setupQuickWrite()
                    "edit" -> loadAnswerForEdit()
                }
            }
        } else { //intent contains no extras, goto quick write
            activityType = "quickWrite"
            setupQuickWrite()
        }
    }

    /**
     * Copies the shared picture into the temp picture file, attaches the note to the latest idea
     * and shows the preview.
     */
    private fun handleIncomingPicture(incomingIntent: Intent) {
        //copy the shared picture into the temp picture file
        Log.v("CreateNoteActivity", "handleIncomingPicture")

        //get picture from sent image
        val photoUri: Uri? = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

        Log.v("CreateNoteActivity", "handleIncomingPicture - imageUri = $photoUri")

        if(photoUri != null) {

            // StorageAccess.getPath turns the content URI into a file path; a null result ends in
            // the "File not found" toast.
            val path = StorageAccess.getPath(this, photoUri)

            if (path != null) {

                val file = File(path) //source
                pictureFile = getMediaFile(App.MediaType.PICTURE) //destination

                pictureFile?.let { destination ->
                    // Wrap the file with FileProvider
                    FileProvider.getUriForFile(
                        this@CreateNoteActivity,
                        getPackageName() + ".fileprovider",
                        destination
                    )

                    // The return value is not needed because pictureFile already names the same
                    // fixed temp path.
                    importPictureFile(file)

                    // loadIdeaSpinner runs later and preselects this id.
                    ideaId = Idea.getLatestIdeaId() //set to last changed idea, the user may change that

                    //load image to pipeline
                    showPicture(pictureFile)

                    showPicturePreview()
                }
            } else {
                Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs after a successful recording (code 250); outside API 23 through 32 it loads without
     * asking.
     */
    private fun checkPermissionThenLoadAudio() {
        onPermissionGranted = { loadRecordedAudio() }
        // check if allowed to write

        if(Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
            loadRecordedAudio()
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            //permission granted
            loadRecordedAudio()

        } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.toastPermissionNeededToEnable, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        }
    }

    /**
     * Copies the recorder's temp output into this screen's audio temp file and shows its controls
     * and duration. Nothing happens if the recording is missing.
     */
    private fun loadRecordedAudio() {

        val tempRecording = File(this.externalCacheDir, RecordAudioActivity.getTempAudioFileName())

        if (tempRecording.exists()) {
            // audioFile already names the same temp path (set by prepareCacheFiles), so the
            // returned File is not stored again.
            importAudioFile(tempRecording)
            showAudioSavedState()
            showAudioDuration(audioFile)
            hasAudio = true
        }

    }

    /**
     * Runs after the camera returns (code 100) and leads to loadCapturedPicture.
     */
    private fun checkPermissionThenLoadPicture() {
        onPermissionGranted = { loadCapturedPicture() }

        if(Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
            loadCapturedPicture()
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            //permission granted

            //handle images
            loadCapturedPicture()

        } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.toastPermissionNeededToLoadPicture, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        }
    }

    /**
     * The camera wrote into temp.png through EXTRA_OUTPUT, so the picture is shown from that path.
     */
    private fun loadCapturedPicture() {
        // Show the preview image
        showPicturePreview()

        //show the saved picture
        val file = pictureFile
        if (file != null) {

            // The same path is reused for every picture, so Picasso would otherwise show an older
            // cached image.
            Picasso.get().invalidate(file) //clear the cached copy of this file

            showPicture(pictureFile)
            hasPicture = true
        }
    }

    /**
     * Runs after the external editor returns (code 150) and leads to showCapturedPreview.
     */
    private fun checkPermissionThenPreview() {
        onPermissionGranted = { showCapturedPreview() }
        if(Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
            showCapturedPreview()
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            //permission granted

            //handle images
            showCapturedPreview()

        } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.toastPermissionNeededToLoadPicture, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        }
    }

    /**
     * Shows a 100 by 100 centre-cropped thumbnail of the temp picture after it was edited in
     * place.
     */
    private fun showCapturedPreview() {
        // Show the preview image from the already saved file
        val file = pictureFile
        if (file != null) {

            //clear the cached copy of this file
            Picasso.get().invalidate(file)

            Picasso.get().load(file).resize(100, 100).centerCrop().into(previewImage)

            showPicturePreview()

            hasPicture = true
        }
    }

    /**
     * The result intent is captured in the continuation, so a later grant still has the picked
     * URI.
     */
    private fun checkPermissionThenPickImage(data: Intent?) {
        onPermissionGranted = { loadPickedImage(data) }
        if(Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2) {
            loadPickedImage(data)
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            //permission granted

            //handle images
            loadPickedImage(data)
        } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.toastPermissionNeededToLoadPicture, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 350)
        }
    }

    /**
     * When the picked URI cannot be resolved to a path, a toast asks for another photo app and the
     * current temp picture is kept.
     */
    private fun loadPickedImage(data: Intent?) {
        try {
            val uri = data?.data
            var path: String? = null
            if (uri != null) {
                path = StorageAccess.getPath(this, uri)
            }

            // Replaced by the resolved path; the else branch returns before it is used.
            var image: File? = pictureFile
            if (path != null) {
                image = File(path)
            } else {
                Toast.makeText(this, "Try different photo app", Toast.LENGTH_LONG).show()
                return
            }
            // Copies the picked file over temp.png; the preview below then reads from pictureFile.
            importPictureFile(image)

            val file = pictureFile
            if (file != null) {

                //clear the cached copy of this file
                Picasso.get().invalidate(file)

                Picasso.get().load(file).resize(100, 100).centerCrop().into(previewImage)

                showPicturePreview()

                hasPicture = true

            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the exact empty string is rejected, so text of just spaces can still be saved.
     */
    private fun hasNoteText(noteText: String): Boolean {
        return noteText != ""
    }


    /**
     * Compares the current text with originalText; for example "abc" opened and "abcd" in the
     * editor gives true. In a quick write, a restored draft alone already counts as a change.
     */
    private fun isSomethingChanged(): Boolean {
        return this.audioChanged || this.pictureChanged || this.originalText != this.noteEditText.getText().toString()
    }

    /**
     * Sets discardDraft so onPause blanks the draft text, then opens the notes of ideaId and
     * closes this screen.
     */
    private fun openNotesAndFinish() {
        discardDraft = true
        val intent = Intent(this, AllNotesActivity::class.java)
        intent.putExtra("ideaId", ideaId)
        startActivity(intent)
        finish()
    }

    /**
     * prepare() is synchronous. The earlier player is released first; the completion listener
     * releases the player through stopAudioPlayback, and onDestroy releases it too.
     */
    @Throws(IOException::class)
    private fun playAudio() {
        if (audioFile?.exists() == true) {
            mediaPlayer?.release()
            val player = MediaPlayer()
            mediaPlayer = player
            // The file is read by path.
            player.setDataSource(audioFile?.path)

            mediaPlayer?.prepare()

            mediaPlayer?.setOnCompletionListener {
                this.stopAudioPlayback()
            }
            mediaPlayer?.start()

            // The stop button takes the place of the play button until playback ends or is
            // stopped.
            playSoundButton.visibility = View.GONE
            stopSoundButton.visibility = View.VISIBLE


        } else {
            Toast.makeText(
                this,
                R.string.toastAudioFileNotFound,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shows a thumbnail of pictureFile, or the "No picture received" toast when it is null or
     * cannot be created.
     */
    private fun showPicture(pictureFile: File?) {
        if (pictureFile != null) {
            if(!pictureFile.exists()) {
                try {
                    pictureFile.createNewFile()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }

            if (pictureFile.exists()) {
                //clear the cached copy of this file
                Picasso.get().invalidate(pictureFile)

                Picasso.get().load(pictureFile).resize(100, 100).centerCrop().into(previewImage)
            } else {
                Toast.makeText(this, "No picture received", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "No picture received", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both the picture and the audio path go through getCurrentMediaFilePath.
     */
    private fun deleteAnswerFiles(answer: Answer?) {
        //check for filetypes, and delete associated files from storage
        if (answer?.pictureFilename != null) {
            val temp = FileUtils.getCurrentMediaFilePath(answer.pictureFilename)
            val f = File(temp)
            if (f.exists()) {
                f.delete()
            }
        }
        if (answer?.filename != null) {
            val temp = FileUtils.getCurrentMediaFilePath(answer.filename)
            val f = File(temp)
            if (f.exists()) {
                f.delete()
            }
        }
    }

    /**
     * Saves only when the text is not empty. An update keeps the existing Answer row, while a new
     * note creates one under ideaId, and then the text, type and media are written.
     */
    private fun saveNote(updatingExistingAnswer: Boolean) {
        this.noteText = this.noteEditText.getText().toString()
        // The temp files are converted before the stored files are deleted below. Media kept
        // during an edit are the temp copies made when the answer was loaded, not the files
        // deleted here.
        val audioFile = App.toMediaFile(App.MediaType.AUDIO, this.audioFile)
        val pictureFile = App.toMediaFile(App.MediaType.PICTURE, this.pictureFile)
        val answerType = getAnswerType(audioFile, pictureFile)

        //save that note is ok
        if (hasNoteText(noteText)) {
            //check if note is edit or new
            if (updatingExistingAnswer) {
                //delete all files associated with answer, so nothing stays in storage
                deleteAnswerFiles(answer)

                // Only an update sets dateChanged here.
                val myCalendar = Calendar.getInstance(Locale.getDefault())
                val currentDate = myCalendar.time
                answer?.dateChanged = currentDate
                val idea = Model.load(
                    Idea::class.java,
                    ideaId
                )
                // ideaId may have been changed in the spinner, so an edited note can move to
                // another idea.
                answer?.parentIdea = idea
                answer?.save()
            } else {
                val idea = Model.load(
                    Idea::class.java,
                    ideaId
                )
                // The new row is saved first, and saveAnswerByType then writes the text, type and
                // media into it.
                answer = Answer(idea)
                answer?.save()
            }

            saveAnswerByType(answer, noteText, audioFile, pictureFile, answerType)

            // Runs after saveAnswerByType so the temp files are read before they are removed.
            deleteTempFiles()
            openNotesAndFinish()
        } else {
            // With empty text nothing is stored and the temp files are kept.
            Toast.makeText(
                this,
                getString(R.string.toastNoNoteText),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Loads the delete dialog strings once in onCreate, before the dialog can be opened.
     */
    private fun loadDeleteStrings() {
        deleteDialogTitle = getString(R.string.wDeleteNote)
        deleteDialogMessage = getString(R.string.deleteNoteMessageDialog)
        deleteDialogConfirm = getString(R.string.deleteNotePositiveDialog)
        deleteDialogCancel = getString(R.string.wNo)
    }

    /**
     * Loads the answer named by the "answerId" extra into the editor, copies its media into the
     * temp files and shows the matching controls. A "text" answer loads no media.
     */
    private fun loadAnswerForEdit() {
        // The text shown while editing must not be stored as a new-note draft.
        discardDraft = true
        val bundle = this.intentExtras
        if (bundle != null) {
            answerId = bundle.getLong("answerId")

            //query the correct answer from the database
            answer = Model.load(
                Answer::class.java,
                answerId
            )

            //find the ideaId here
            ideaId = getIdeaIdOf(answer)

            //object holds the right data
            originalText = answer?.text.toString()
            noteEditText.setText(originalText)
            // Places the cursor after the existing text.
            noteEditText.setSelection(noteEditText.text.length)

            saveButton.text = getString(R.string.bCreateNoteEditNote)

            //if file is audio, load file
            when (answer?.type) {
                "audio" -> {
                    loadAudioFromAnswer(answer)
                    showAudioDuration(audioFile)
                    this.hasAudio = true
                    showAudioControls()
                }

                "picture audio" -> {
                    loadAudioFromAnswer(answer)
                    showAudioDuration(audioFile)
                    this.hasAudio = true
                    showAudioControls()

                    loadPictureFromAnswer(answer)
                    showPicture(pictureFile)
                    this.hasPicture = true
                    showPicturePreview()
                }

                "picture" -> {
                    loadPictureFromAnswer(answer)
                    showPicture(pictureFile)
                    this.hasPicture = true
                    showPicturePreview()
                }

            }
        }
    }

    /**
     * Uses the most recently changed idea. When there is none (noIdeaId), MainActivity opens with
     * a toast and this screen finishes, otherwise the draft text is restored.
     */
    private fun setupQuickWrite() {
        title = getString(R.string.title_activity_write_note)

        ideaId = Idea.getLatestIdeaId()

        removeSoundButton.visibility = View.GONE

        // Idea.getLatestIdeaId() reports that there is no idea as -1.
        if (ideaId == noIdeaId.toLong()) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("toast", getString(R.string.toastNoIdeaForNoteFound))
            startActivity(intent)
            finish()
        }

        //load description to textview if set
        val mySharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)
        // The draft was written by onPause under "newNoteDescription"; the default is the empty
        // string.
        val descr: String? = mySharedPreferences.getString("newNoteDescription", "")
        noteEditText.setText(descr, TextView.BufferType.EDITABLE)
    }

    /**
     * With an "ideaId" extra of 0 or none at all it becomes a quick write (and that title replaces
     * this one); otherwise the given idea is used and the draft is restored.
     */
    private fun setupWriteForIdea() {
        title = getString(R.string.title_activity_create_note)
        if (intentExtras != null && intentExtras!!.getLong("ideaId", 0) == 0L) {
            setupQuickWrite()
        } else if (intentExtras != null) {
            ideaId = intentExtras!!.getLong("ideaId", 0) //originally passed on from write for idea

            removeSoundButton.visibility = View.GONE

            //load description to textview if set
            val descr: String? = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("newNoteDescription", "")
            noteEditText.setText(descr, TextView.BufferType.EDITABLE)
        }

    }

    /**
     * Must run before any other setup, because every later step uses these lateinit views.
     */
    private fun setMyViews() {
        noteEditText = findViewById<View>(R.id.etCreateNote) as EditText
        saveButton = findViewById<View>(R.id.bCreateNoteSave) as Button
        addSoundView = findViewById<View>(R.id.tvNoteAddSound) as TextView
        addPictureView = findViewById<View>(R.id.tvNoteAddPicture) as TextView
        addTagView = findViewById<View>(R.id.tvNoteAddTag) as TextView
        ideaSpinner = findViewById<View>(R.id.spCreateNoteAllIdeas) as Spinner
        playSoundButton = findViewById<View>(R.id.bNotePlaySound) as Button
        stopSoundButton = findViewById<View>(R.id.bNoteStopSound) as Button
        removeSoundButton = findViewById<View>(R.id.bNoteRemoveSound) as Button
        permanentChangesHint = findViewById<View>(R.id.tvChangesPermantentAfterSave) as TextView

        previewLayout = findViewById<View>(R.id.layPreview) as RelativeLayout
        previewImage = findViewById<View>(R.id.imPreview) as ImageView
    }

    private fun setOnClickListeners() {
        // Saving updates the existing answer only in "edit" mode and otherwise creates a new one.
        saveButton.setOnClickListener {
            this.noteText = this.noteEditText.getText().toString()
            this.discardDraft = true
            this.saveNote(activityType == "edit")
        }

        //add sound button
        addSoundView.setOnClickListener { this.startAudioRecording() }

        // The dialog answers through onSelectPicture or onTakePicture.
        addPictureView.setOnClickListener { showAddPictureDialog() }

        addTagView.setOnClickListener { this.showTagDialog() }

        playSoundButton.setOnClickListener {
            try {
                playAudio()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Deletes only the temp recording; the stored one of an edited answer is replaced on save.
        removeSoundButton.setOnClickListener {
            this.addSoundView.setVisibility(View.VISIBLE)
            this.permanentChangesHint.setVisibility(View.VISIBLE)
            this.playSoundButton.setVisibility(View.GONE)
            // Clears the duration label left from the removed recording.
            this.playSoundButton.setText("")
            this.removeSoundButton.setVisibility(View.GONE)
            if (audioFile != null) {
                audioFile?.delete()
                audioChanged = true
            }
            this.hasAudio = false
            // Stops any playback. The add-sound entry is visible again, so the play button stays
            // hidden.
            this.stopAudioPlayback()
        }

        stopSoundButton.setOnClickListener {
            //Stop audio playback
            this.stopAudioPlayback()
        }

        // Tapping the thumbnail opens the view, edit and delete options.
        previewLayout.setOnClickListener {
            //show options
            showPictureOptions()
        }
    }

    /**
     * Fills the companion labels that showPictureOptions matches against.
     */
    private fun loadPictureOptionStrings() {
        viewPictureOption = getString(R.string.optionViewPicture)
        editPictureOption = getString(R.string.optionEditPicture)
        deletePictureOption = getString(R.string.optionDeletePicture)
        pictureOptionsTitle = getString(R.string.optionTitlePicture)
    }

    private fun showAddPictureDialog() {
        val addPictureDialog = AddPictureDialog()
        addPictureDialog.show(
            supportFragmentManager,
            "addPictureDialog"
        )
    }

    /**
     * Kept hidden at start until showAudioDuration reads a length.
     */
    private fun hidePlaySoundButton() {
        playSoundButton.visibility = View.GONE
    }

    /**
     * Chooses where to go back to. If the text or media changed, it asks whether to save first;
     * otherwise it leaves at once and drops the temp files.
     */
    private fun backAndCheck() {
        // Notes of an idea lead back to AllNotesActivity, while quick writes and unknown types
        // lead to MainActivity.
        val target = when (activityType) {
            "writeForIdea" -> Intent(this, AllNotesActivity::class.java)

            "quickWrite" -> Intent(this, MainActivity::class.java)

            "edit" -> Intent(this, AllNotesActivity::class.java)

            else -> Intent(this, MainActivity::class.java)
        }
        backIntent = target

        // The target opens on the same idea.
        target.putExtra("ideaId", ideaId)

        //check if audio or text has changed -> somethingHasChanged method
        if (isSomethingChanged()) {
            //ask save or go back without save
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.updateSaveTitleDialog))
                .setPositiveButton(getString(R.string.updateSavePositiveDialog)
                ) { dialog, which -> //save updates
                    this.saveNote(activityType == "edit")
                }
                .setNegativeButton(getString(R.string.wNo)
                ) { dialog, which ->
                    //go back without saving
                    backIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(backIntent)
                    this.deleteTempFiles()
                }
                .show()
        } else {
            //just go back
            backIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(backIntent)
            // Delete temp files (saving deletes them itself, after reading them)
            this.deleteTempFiles()
        }
    }

    /**
     * Appends the tag on a new line with a leading '#', so "idea" and tag "work" give
     * "idea\n#work".
     */
    override fun onTagAdded(tag: String) {
        noteEditText.setText("${noteEditText.text}\n#$tag")
    }

    /**
     * Lets the user pick an existing image; code 200 comes back as checkPermissionThenPickImage
     * with the result intent.
     */
    override fun onSelectPicture() {
        // For selecting an existing picture
        val pictureSelectInt =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pictureSelectInt.setType("image/*")
        val pictureChooseInt =
            Intent.createChooser(pictureSelectInt, this.getString(R.string.select_file))
        startActivityForResult(pictureChooseInt, 200)
    }

    /**
     * Capture goes through the storage-permission check first.
     */
    override fun onTakePicture() {
        checkPermissionThenCapture()
    }

    /**
     * Only RESULT_OK is handled, so a cancelled recording, capture, edit or pick leaves the screen
     * as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v("CreateNoteActivity", "onActivityResult() called")

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 250 is the recorder, 100 the camera, 150 the external editor and 200 the image
                // picker.
                250 -> checkPermissionThenLoadAudio()

                100 -> checkPermissionThenLoadPicture()
                150 -> checkPermissionThenPreview()

                //handle picture
                200 -> checkPermissionThenPickImage(data)

            }
        }
    }

    /**
     * The order matters: views are bound first, then strings and the screen mode, then the spinner
     * that needs the resolved ideaId, then the temp paths and the click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        setContentView(R.layout.activity_create_note)
        setMyViews()
        loadPictureOptionStrings()
        MyMethods.setCorrectLanguage(this)

        val ideaCount = Idea.countIdeas()
        if (ideaCount != null) {
            // With no ideas, MainActivity is started, and the setup below still runs.
            if (ideaCount == 0) {
                //needs an idea to store the note
                val mainIntent = Intent(this, MainActivity::class.java)
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(mainIntent)
            }
        }

        this.loadDeleteStrings()
        this.hidePlaySoundButton()
        // Must come before loadIdeaSpinner so the spinner can preselect the id set here.
        this.handleIncomingSetType()
        loadIdeaSpinner() //add the ideas list to spinner
        this.prepareCacheFiles()
        this.setOnClickListeners()

    }

    /**
     * Reads the "type" extra again so that edit mode gets the edit menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var menuId = R.menu.menu_create_note
        val extras = intent.extras
        this.intentExtras = extras
        if (extras != null && extras.getString("type") != null) {
            activityType = extras.getString("type").toString()

            if (this.activityType == "edit") {
                menuId = R.menu.menu_edit_note
            }
        }

        this.menuInflater.inflate(menuId, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.action_deleteNote) {
            this.showDeleteDialog()
            return true
        } else if (itemId == R.id.action_saveNote) {
            // The plain save item always creates a new answer, and the edit save item always
            // updates the loaded one.
            this.saveNote(false)
            return true
        } else if (itemId == R.id.action_saveEditNote) {
            this.saveNote(true)
            return true
        } else if (itemId == android.R.id.home) {
            // Every mode goes through backAndCheck.
            when (activityType) {
                "writeForIdea" -> this.backAndCheck()

                "edit" -> this.backAndCheck()

                else -> this.backAndCheck()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the typed text as a draft for the next new note, or blanks it once the note was saved,
     * deleted or opened for edit.
     */
    public override fun onPause() {
        super.onPause()

        if (this.discardDraft) {
            val clearDraftPref = PreferenceManager.getDefaultSharedPreferences(this)
            clearDraftPref.edit().putString("newNoteDescription", "").apply()
        } else {
            val descrPref = PreferenceManager.getDefaultSharedPreferences(this)
            descrPref.edit().putString("newNoteDescription", noteEditText.getText().toString())
                .apply()
        }
    }

    /**
     * Every permission request in this class uses code 350, and a grant continues the flow that
     * asked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == 350) {
            // An empty result, as from an interrupted request, is treated as a denial.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted()
            } else {
                Toast.makeText(
                    this,
                    R.string.toastPermissionDeniedNoPictureAdd,
                    Toast.LENGTH_LONG
                ).show()
            }
            // Both branches also pass the result on to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Brings back the preview and audio controls when the screen returns from another activity,
     * using hasPicture and hasAudio.
     */
    override fun onResume() {
        Log.d("CreateNoteActivity", "onResume: hasPicture: $hasPicture, hasAudio: $hasAudio")
        if (this.hasPicture) {
            showPicture(pictureFile)
            showPicturePreview()
        }

        if (this.hasAudio) {
            showAudioControls()
        }

        super.onResume()
    }

    /**
     * Nothing of its own is saved, so after recreation the media flags start as false.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * The back key follows the same change check as the up button.
     */
    override fun onBackPressed() {
        this.backAndCheck()
    }

    /**
     * The ?. skips the release when stopAudioPlayback has already released the player and set it
     * to null.
     */
    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }
}
