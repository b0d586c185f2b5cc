/*
 * Shows a single stored idea: its name, description with perspective labels, status, creation
 * date, latest note, and the question sets with their answers. onCreate resolves the idea id from
 * an "idea" URI or an extra, loads the Idea, binds the views, then fills each section in a fixed
 * order. Because the question-set section is built by appending inflated rows to layQsets,
 * changing which sets are active restarts the activity rather than patching the layout. Clicks are
 * dispatched by view id through one onClick, export runs through DialogExport, and EventBus events
 * report export progress while the screen is started.
 */
package com.mimevia.tools.ideagrowr.idea

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.importexport.DialogExport
import com.mimevia.tools.ideagrowr.importexport.IdeasPresenter
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaEvent
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaFeedbackEvent
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.notes.ViewPictureActivity
import com.mimevia.tools.ideagrowr.questionsets.EditQsetActivity
import com.mimevia.tools.ideagrowr.util.Exporter
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.util.TextUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException

/**
 * Implements the dialog listeners so DialogActiveQuestionSets reports the chosen sets to
 * onDialogPositiveClick, and DialogExport reports the chosen format to onExportSelectText or
 * onExportSelectZip.
 */
class OverviewActivity : AppCompatActivity(), View.OnClickListener,
    DialogActiveQuestionSets.QDialogListener, DialogExport.ExportDialogListener {

    /**
     * -1 means no id was found; onCreate leaves the screen if it is still -1 after checking the
     * URI and the extras.
     */
    private var ideaId: Long = -1 //Get from previous activity

    /**
     * Null until the first press of the play button; each press releases the previous player, and
     * onDestroy releases the last one.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var icOverviewCloseNotification: ImageView
    private lateinit var bUpdateCore: ImageButton
    private lateinit var bOverviewStar: ImageButton
    private lateinit var bOverviewWriteNote: Button
    private lateinit var bOverviewWriteFirstNote: Button
    private lateinit var bOverviewNoteItemPlay: ImageButton
    private lateinit var bOverviewNoteItemStop: ImageButton
    private lateinit var bOverviewQsetsEdit: Button

    private lateinit var tvCoreName: TextView
    private lateinit var tvCoreDescription: TextView
    private lateinit var tvCoreStatus: TextView
    private lateinit var tvCoreDateCreated: TextView
    private lateinit var tvOverviewNotesTitle: TextView
    private lateinit var tvOverviewLatestNote: TextView
    private lateinit var tvOverviewViewAllNotes: TextView
    private lateinit var tvOverviewViewAllSets: TextView
    private lateinit var tvOverviewDownloadFeedback: TextView
    private lateinit var ivOverviewPreview: ImageView
    private lateinit var layOverviewCloseNotification: View
    private lateinit var layOverviewDownloadFeedback: LinearLayout
    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu exists; the export progress
     * handlers use a safe call to hide or show it.
     */
    private var itemUpload: MenuItem? = null
    private lateinit var pbExportIdea: ProgressBar

    /**
     * The retrieved fields are filled by retrieveMyContent and read by setOrHideMyContent, so the
     * first must run before the second; retrievedName is also passed on to DeleteIdeaActivity.
     */
    private var retrievedName: String = ""
    private var retrievedDescription: String = ""
    private var retrievedStatus: Int = 0
    private var stringRetrievedStatus: String = ""
    private var dateCreatedString: String = ""
    private var dateChangedString: String = ""
    /**
     * Filled from preferences by setDateFormat, which must run before setDateCreatedAndChanged
     * formats the dates with it.
     */
    private var dateFormat: String = ""

    private var ideasPresenter: IdeasPresenter? = null
    /**
     * Loaded only in onCreate when a valid id exists; every method that reads it assumes that load
     * has already happened.
     */
    private lateinit var thisIdea: Idea

    /**
     * Coroutines launched here run on the main thread, so the work they start may touch views and
     * start activities.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * App-provided questions store a string resource name in questionLabel, which getIdentifier
     * turns into an id; user questions store their text in userQuestion. An unknown resource name
     * yields id 0, and getText then throws Resources.NotFoundException.
     */
    private fun addAnswersLayout(answers: ArrayList<Answer>, qset: Qset) {
        val isQuestionProvidedByApp = qset.isProvidedByApp
        answers.forEach {
            val question = it.relatedQuestion
            val stringRes: String = if (isQuestionProvidedByApp) {
                val questionLabel = question.questionLabel
                resources.getText(resources.getIdentifier(questionLabel, "string", packageName)) as String
            } else {
                question.userQuestion
            }
            inflateQuestionAndAnswer(stringRes, it.text)
        }
    }

    /**
     * Appends a title bar for one question set to the end of layQsets, so the bar appears above
     * the answer rows that addAnswersLayout appends after it.
     */
    private fun addQsetBarLayout(title: String, qsetId: Long) {
        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layQsets: ViewGroup = findViewById(R.id.layQsets)
        val newInfoItem: View = inflater.inflate(R.layout.overview_qset_bar, layQsets, false)

        //Title
        val tvOverviewQsetTitle: TextView = newInfoItem.findViewById(R.id.tvOverviewQsetTitle)
        tvOverviewQsetTitle.text = title

        //Edit button
        val bOverviewQsetEditButton: ImageButton = newInfoItem.findViewById(R.id.bOverviewQsetEditButton)
        // Reads the theme's selectableItemBackground so the edit button shows the standard touch
        // feedback; the TypedArray is recycled once the drawable is taken from it.
        val attrs = intArrayOf(R.attr.selectableItemBackground)
        val a = this.obtainStyledAttributes(attrs)
        val backgroundResource = a.getDrawable(0)
        bOverviewQsetEditButton.background = backgroundResource
        a.recycle()
        // The set id is kept on the view's tag and read back in the listener, which sends it to
        // EditQsetActivity together with the idea id.
        bOverviewQsetEditButton.tag = qsetId
        bOverviewQsetEditButton.setOnClickListener {
            val intentEditQset = Intent(this, EditQsetActivity::class.java)
            intentEditQset.putExtra("qsetId", it.tag as Long)
            intentEditQset.putExtra("ideaId", ideaId)
            startActivity(intentEditQset)
        }

        layQsets.addView(newInfoItem,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    }

    /**
     * Inflates without attaching (attachToRoot false) and then adds the row explicitly with
     * full-width, wrap-height params, so rows keep the order of the calls.
     */
    private fun inflateQuestionAndAnswer(question: String, answer: String) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layQsets: ViewGroup = findViewById(R.id.layQsets)
        val newYourInfoItem: View = inflater.inflate(R.layout.overview_question_answer_set, layQsets, false)

        val tvOverviewQuestion: TextView = newYourInfoItem.findViewById(R.id.tvOverviewQuestion)
        val tvOverviewAnswer: TextView = newYourInfoItem.findViewById(R.id.tvOverviewAnswer)

        tvOverviewQuestion.text = question
        // The answer goes through TextUtils.setTextExtra rather than a plain text assignment,
        // while the question is set as plain text.
        TextUtils.setTextExtra(tvOverviewAnswer, answer)

        layQsets.addView(newYourInfoItem,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Sends the idea's text, as built by MyMethods.getIdeaText, through a plain-text ACTION_SEND
     * chooser, so the user picks the mail or sharing app.
     */
    private fun mailIdeaWithNotes() {
        val emailThisBody: String = "Idea Growr: \n\n============================\n" +
                                    MyMethods.getIdeaText(this, thisIdea)
        val emailThisSubject: String = getString(R.string.emailThisTitle)
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, emailThisSubject)
        i.putExtra(Intent.EXTRA_TEXT, emailThisBody)
        startActivity(Intent.createChooser(i, getString(R.string.sendOneEmailDialogTitle)))
    }

    private fun retrieveMyContent() {
        retrievedName = thisIdea.name
        retrievedDescription = thisIdea.description
        retrievedStatus = thisIdea.status.toInt()

        // Only statuses 0 and 1 are mapped; any other value leaves stringRetrievedStatus as it
        // was, which is "" on first use.
        when (retrievedStatus)
        {
            0 -> stringRetrievedStatus = ""
            1 -> stringRetrievedStatus = getString(R.string.rbUpdateCoreStatusSerious)
        }

        // Appends one "perspective: label" line per perspective value. For example, description
        // "Foo" with two values becomes "Foo\n\nP1: L1\nP2: L2", which puts a blank line before
        // the list. With an empty description the result is "P1: L1\nP2: L2". A value with no
        // label still adds its newline but no text.
        val ideaPerspectives : List<IdeaPerspectiveValue> = IdeaPerspectiveValue.findByIdea(thisIdea)

        if (ideaPerspectives.size > 0) {
            if (retrievedDescription != "") {
                retrievedDescription += "\n"
            }
            for (perspectiveValue : IdeaPerspectiveValue in ideaPerspectives)
            {
                if (retrievedDescription != "") retrievedDescription += "\n"
                perspectiveValue.perspectiveLabel?.let {
                    retrievedDescription +=
                        it.perspective.getNonNullName() + ": " + it.name
                }
            }
        }
    }

    /**
     * The latest note's preview is cut at 110 characters. A 150-character note becomes its first
     * 110 characters plus "...", 113 characters in all, before idea links are added and the HTML
     * is rendered.
     */
    private fun setCorrectNotesSection() {
        val numberOfNotes = thisIdea.countAnswers()

        var latestText = thisIdea.latestAnswerText.toString()
        if (latestText.length > 110) {
            latestText = latestText.substring(0, 110)
            latestText += "..."
        }
        latestText = TextUtils.addIdeaLinks(this.packageName, latestText)
        tvOverviewLatestNote.text = HtmlCompat.fromHtml(latestText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // LinkMovementMethod makes the links added by addIdeaLinks clickable inside the rendered
        // HTML.
        tvOverviewLatestNote.movementMethod = LinkMovementMethod.getInstance()

        // With 0 notes, only the "write first note" button is left visible. With 1 note, the
        // latest-note preview stays visible without a count. With 3 notes, the link reads the
        // tvOverviewViewAll string followed by " (3) ".
        when (numberOfNotes) {
            0 -> {
                bOverviewWriteNote.visibility = View.GONE
                tvOverviewLatestNote.visibility = View.GONE
                tvOverviewViewAllNotes.visibility = View.GONE
                tvOverviewNotesTitle.visibility = View.GONE
                val buttonNameWriteFirstNote = getString(R.string.wWriteNote) + "  "
                bOverviewWriteFirstNote.text = buttonNameWriteFirstNote
            }
            1 -> {
                bOverviewWriteFirstNote.visibility = View.GONE
                showAudioButtonIfNeeded()
                showPreviewIfNeeded()
            }
            else -> {
                val stringYourNotes = getString(R.string.tvOverviewViewAll) + " (" + numberOfNotes.toString() + ") "
                tvOverviewViewAllNotes.text = stringYourNotes
                bOverviewWriteFirstNote.visibility = View.GONE
                showAudioButtonIfNeeded()
                showPreviewIfNeeded()
            }
        }
    }

    private fun setDateCreatedAndChanged()
    {
        dateCreatedString = MyMethods.getDateString(thisIdea.dateCreated, dateFormat)
        dateChangedString = MyMethods.getDateString(thisIdea.dateChanged, dateFormat)
    }

    /**
     * Falls back to the first entry of optionsDateFormats when the "dateFormatOption" preference
     * has never been saved.
     */
    private fun setDateFormat() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val allOptions = resources.getStringArray(R.array.optionsDateFormats)
        dateFormat = sharedPreferences.getString("dateFormatOption", allOptions[0]).toString()
    }

    /**
     * Every view is routed to the single onClick below, which tells them apart by id, so these
     * views need distinct ids.
     */
    private fun setMyOnClickListeners() {
        bUpdateCore.setOnClickListener(this)
        icOverviewCloseNotification.setOnClickListener(this)
        bOverviewWriteNote.setOnClickListener(this)
        tvOverviewViewAllNotes.setOnClickListener(this)
        tvOverviewNotesTitle.setOnClickListener(this)
        bOverviewWriteFirstNote.setOnClickListener(this)
        tvOverviewLatestNote.setOnClickListener(this)
        bOverviewStar.setOnClickListener(this)
        tvOverviewViewAllSets.setOnClickListener(this)
        bOverviewNoteItemPlay.setOnClickListener(this)
        bOverviewNoteItemStop.setOnClickListener(this)
        ivOverviewPreview.setOnClickListener(this)
        bOverviewQsetsEdit.setOnClickListener(this)
        tvOverviewDownloadFeedback.setOnClickListener(this)
    }

    /**
     * The description and status are hidden when they are blank after trimming. The first-idea
     * notice is hidden only once the stored string is exactly "false". The star icon is switched
     * only for "star" and otherwise keeps the layout's default. The export progress bar and the
     * download notice start hidden.
     */
    private fun setOrHideMyContent() {
        tvCoreName.text = retrievedName
        TextUtils.setTextExtra(tvCoreDescription, retrievedDescription)
        tvCoreStatus.text = stringRetrievedStatus
        if (tvCoreDescription.text.toString().trim() == "") {
            tvCoreDescription.visibility = View.GONE
        }
        else {
            tvCoreDescription.visibility = View.VISIBLE
        }
        if (tvCoreStatus.text.toString().trim() == "") {
            tvCoreStatus.visibility = View.GONE
        }
        else {
            tvCoreStatus.visibility = View.VISIBLE
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isFirstIdeaNotificationShown = sharedPreferences.getString("isFirstIdeaNotificationShown", "true")
        if (isFirstIdeaNotificationShown == "false") {
            layOverviewCloseNotification.visibility = View.GONE
        }
        if (thisIdea.highlight == "star") {
            bOverviewStar.setImageResource(R.drawable.ic_mystar_white_36dp)
        }
        pbExportIdea.visibility = View.GONE
        layOverviewDownloadFeedback.visibility = View.GONE
    }

    /**
     * Shows each set that has an IdeaQset row for this idea and either has answers or is "active".
     * An empty set with any other status is left out, and the "view all sets" link is shown so
     * showAllQsets can add it later. Sets with no row for this idea are skipped.
     */
    private fun setQuestionSets() {
        tvOverviewViewAllSets.visibility = View.GONE
        // All the per-set reads run inside one transaction. If an exception escapes,
        // endTransaction in the finally block still closes the transaction without it being marked
        // successful.
        ActiveAndroid.beginTransaction()
        try {
            val allQsets: List<Qset> = Qset.getAllByName()
            for (qSet: Qset in allQsets) {
                val thisIdeaQset: IdeaQset? =
                    Select()
                        .from(IdeaQset::class.java)
                        .where("idea = ?", thisIdea.id)
                        .where("qset = ?", qSet.id)
                        .executeSingle()

                if (thisIdeaQset != null) {
                    var answers: ArrayList<Answer> = thisIdeaQset.answers
                    if (answers.isEmpty() && thisIdeaQset.status != "active") {
                        tvOverviewViewAllSets.visibility = View.VISIBLE
                    } else {
                        var qSetName = qSet.name
                        val isQuestionSetProvidedByApp = qSet.isProvidedByApp
                        if (isQuestionSetProvidedByApp) {
                            // For app-provided sets, name holds a string resource name that is
                            // resolved to its localized text here.
                            qSetName = resources.getText(resources.getIdentifier(qSetName,"string", packageName)) as String
                        }
                        addQsetBarLayout(qSetName, qSet.id)
                        addAnswersLayout(answers, qSet)
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful() //Do not forget this as the last statement before end transaction!
        } finally {
            ActiveAndroid.endTransaction()
        }
    }


    /**
     * Passes the idea id to the dialog as an argument; its selection comes back through
     * onDialogPositiveClick.
     */
    private fun showActiveQuestionSetsDialog() {
        val qDialog = DialogActiveQuestionSets()
        val args = Bundle()
        args.putLong("ideaId", ideaId)
        qDialog.arguments = args
        qDialog.show(supportFragmentManager, Q_DIALOG_TAG)
    }

    /**
     * Appends the hidden sets below the ones already shown and hides the link, so a second tap
     * cannot add them twice.
     */
    private fun showAllQsets() {
        showRestOfQuestionSets(thisIdea)
        tvOverviewViewAllSets.visibility = View.GONE
    }

    /**
     * Only ever makes the play button visible, for note types "audio" and "picture audio"; it
     * never hides it.
     */
    private fun showAudioButtonIfNeeded() {
        val type = thisIdea.latestAnswer.type
        if (type == "audio" || type == "picture audio") {
            bOverviewNoteItemPlay.visibility = View.VISIBLE
        }
    }

    /**
     * The titles are passed as arguments under the keys "dialogTitle", "optionZip" and
     * "OptionText"; the choice comes back through onExportSelectText or onExportSelectZip.
     */
    private fun showExportDialog() {
        val exportDialog = DialogExport()
        val args = Bundle()
        val contextWrapper = applicationContext
        args.putString("dialogTitle", contextWrapper.resources.getString(R.string.titleDialogExportIdea))
        args.putString("optionZip", contextWrapper.resources.getString(R.string.optionExportZip))
        args.putString("OptionText", contextWrapper.resources.getString(R.string.optionExportText))
        exportDialog.arguments = args
        exportDialog.show(supportFragmentManager, "showExportDialog")
    }

    /**
     * Progress 0 starts the export display: the mail menu item is hidden and the bar is reset to 0
     * of 100.
     */
    private fun showExportIdeaLoading() {
        itemUpload?.isVisible = false
        pbExportIdea.max = 100
        pbExportIdea.progress = 0
        pbExportIdea.visibility = View.VISIBLE
    }

    /**
     * For "picture" and "picture audio" notes, Picasso loads the stored file as a 48x48
     * center-cropped thumbnail; any other type hides the preview.
     */
    private fun showPreviewIfNeeded() {
        val type = thisIdea.latestAnswer?.type
        if (type == "picture" || type == "picture audio") {
            val pictureURI = thisIdea.latestAnswer.pictureFilename
            val picturePath = FileUtils.getCurrentMediaFilePath(pictureURI.toString())
            Picasso.get()
                .load(File(picturePath))
                .resize(48, 48)
                .centerCrop()
                .into(ivOverviewPreview)
            ivOverviewPreview.visibility = View.VISIBLE

        } else {
            ivOverviewPreview.visibility = View.GONE
        }
    }

    /**
     * Appends only the sets whose status is "passive" and that have no answers. Since these have
     * no answers, addAnswersLayout adds no rows and each set appears as a bare title bar with its
     * edit button.
     */
    private fun showRestOfQuestionSets(idea: Idea?) {
        ActiveAndroid.beginTransaction()

        try {
            val allQsets: List<Qset> = Qset.getAllByName()
            for (qSet: Qset in allQsets) {
                val thisIdeaQset: IdeaQset? =
                    Select()
                        .from(IdeaQset::class.java)
                        .where("idea = ?", idea?.id)
                        .where("qset = ?", qSet.id)
                        .executeSingle()

                if (thisIdeaQset != null) {
                    val answers = thisIdeaQset.answers
                    if (thisIdeaQset.status == "passive" && answers.isEmpty()) {
                        var qSetName = qSet.name
                        val isQuestionSetProvidedByApp = qSet.isProvidedByApp
                        if (isQuestionSetProvidedByApp) {
                            qSetName = resources.getText(resources.getIdentifier(qSetName,"string", packageName)) as String
                        }
                        addQsetBarLayout(qSetName, qSet.id)
                        addAnswersLayout(answers, qSet)
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful() //Do not forget this as the last statement before end transaction!
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    /**
     * Progress 100 ends the export display; the bar becomes INVISIBLE here, while
     * setOrHideMyContent hides it with GONE.
     */
    private fun stopExportIdeaLoading() {
        itemUpload?.isVisible = true
        pbExportIdea.visibility = View.INVISIBLE
    }

    /**
     * An empty highlight becomes "star"; any other value is cleared to "". The idea is saved each
     * time before the icon is swapped.
     */
    private fun toggleStar() {
        if (thisIdea.highlight == "") {
            thisIdea.highlight = "star"
            thisIdea.save()
            bOverviewStar.setImageResource(R.drawable.ic_mystar_white_36dp)
        } else {
            thisIdea.highlight = ""
            thisIdea.save()
            bOverviewStar.setImageResource(R.drawable.ic_mystar_border_white_36dp)
        }
    }

    /**
     * Binds every lateinit view, so it must run before any method that touches those views;
     * otherwise they throw UninitializedPropertyAccessException.
     */
    private fun viewHandles() {
        icOverviewCloseNotification = findViewById(R.id.icOverviewCloseNotification)
        layOverviewCloseNotification = findViewById(R.id.layOverviewCloseNotification)

        //Buttons
        bUpdateCore = findViewById(R.id.bOverviewUpdateCore)
        bOverviewStar = findViewById(R.id.bOverviewStar)
        bOverviewWriteFirstNote = findViewById(R.id.bOverviewWriteFirstNote)

        //TextViews
        tvCoreName = findViewById(R.id.tvOverviewCoreName)
        tvCoreDescription = findViewById(R.id.tvOverviewCoreDescription)
        tvCoreStatus = findViewById(R.id.tvOverviewCoreStatus)
        tvCoreDateCreated = findViewById(R.id.tvOverviewCoreDateCreated)

        tvOverviewNotesTitle = findViewById(R.id.tvOverviewNotesTitle)
        tvOverviewLatestNote = findViewById(R.id.tvOverviewLatestNote)
        tvOverviewViewAllNotes = findViewById(R.id.tvOverviewViewAllNotes)
        tvOverviewViewAllSets = findViewById(R.id.tvOverviewViewAllSets)
        bOverviewWriteNote = findViewById(R.id.bOverviewWriteNote)
        bOverviewNoteItemStop = findViewById(R.id.bOverviewNoteItemStop)
        bOverviewNoteItemPlay = findViewById(R.id.bOverviewNoteItemPlay)

        //Other
        bOverviewQsetsEdit = findViewById(R.id.bOverviewQsetsEdit)
        ivOverviewPreview = findViewById(R.id.ivOverviewPreview)
        pbExportIdea = findViewById(R.id.pbExportIdea)
        layOverviewDownloadFeedback = findViewById(R.id.layOverviewDownloadFeedback)
        tvOverviewDownloadFeedback = findViewById(R.id.tvOverviewDownloadFeedback)
        // ORs in the underline flag so the download notice keeps its other paint flags and looks
        // like a link.
        tvOverviewDownloadFeedback.paintFlags = tvOverviewDownloadFeedback.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * After the default back handling, the screen opens AllIdeasActivity if the "fromAllIdeas"
     * extra is present, and MainActivity otherwise, each with CLEAR_TOP. When there are no extras
     * at all, only the default back handling runs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intentExtras = intent.extras
        if (intentExtras != null) {
            val fromAllIdeas = intentExtras.getString("fromAllIdeas")
            if (fromAllIdeas != null) {
                val intent = Intent(this, AllIdeasActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {

            // finish() only schedules this activity to close. UpdateCoreActivity still starts, and
            // this overview is not kept beneath it.
            bUpdateCore.id -> {
                val intent = Intent(this, UpdateCoreActivity::class.java)
                finish()
                intent.putExtra("ideaId", ideaId)
                startActivity(intent)
            }

            bOverviewStar.id -> toggleStar()

            bOverviewWriteNote.id -> {
                val intent = Intent(this, CreateNoteActivity::class.java)
                intent.putExtra("ideaId", ideaId)
                intent.putExtra("type", "writeForIdea")
                startActivity(intent)
            }

            // The title, the latest-note text and the "view all" link all open the full note list
            // for this idea.
            tvOverviewViewAllNotes.id,
            tvOverviewNotesTitle.id,
            tvOverviewLatestNote.id -> {
                val intent = Intent(this, AllNotesActivity::class.java)
                intent.putExtra("ideaId", ideaId)
                startActivity(intent)
            }

            bOverviewWriteFirstNote.id -> {
                val intent = Intent(this, CreateNoteActivity::class.java)
                intent.putExtra("ideaId", ideaId)
                intent.putExtra("type", "writeForIdea")
                startActivity(intent)
            }

            tvOverviewViewAllSets.id -> {
                showAllQsets()
            }

            // Hides the first-idea notice and stores "false", which setOrHideMyContent checks so
            // the notice stays hidden on later visits.
            icOverviewCloseNotification.id -> {
                layOverviewCloseNotification.visibility = View.GONE
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                sharedPreferences.edit()
                    .putString("isFirstIdeaNotificationShown", "false")
                    .apply()
            }

            // Each press releases the previous player and creates a new one. prepare() is
            // synchronous, so the file is loaded before start(). Completion swaps the buttons back
            // and resets the player for the next press; a file that cannot be read swaps them back
            // at once.
            bOverviewNoteItemPlay.id -> {
                bOverviewNoteItemPlay.visibility = View.INVISIBLE
                bOverviewNoteItemStop.visibility = View.VISIBLE
                try {
                    mediaPlayer?.release()
                    val player = MediaPlayer()
                    mediaPlayer = player
                    player.setDataSource(FileUtils.getCurrentMediaFilePath(thisIdea.latestAnswer.filename))
                    mediaPlayer?.prepare()
                    mediaPlayer?.setOnCompletionListener { completedPlayer ->
                        bOverviewNoteItemPlay.visibility = View.VISIBLE
                        bOverviewNoteItemStop.visibility = View.GONE
                        completedPlayer.stop()
                        completedPlayer.reset()
                    }
                    mediaPlayer?.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                    bOverviewNoteItemPlay.visibility = View.VISIBLE
                    bOverviewNoteItemStop.visibility = View.GONE
                }
            }

            // stop() followed by reset() returns the player to its idle state, so the next press
            // of play starts from a fresh player.
            bOverviewNoteItemStop.id -> {
                bOverviewNoteItemStop.visibility = View.GONE
                bOverviewNoteItemPlay.visibility = View.VISIBLE
                mediaPlayer?.stop()
                mediaPlayer?.reset()
            }

            ivOverviewPreview.id -> {
                val intent = Intent(this, ViewPictureActivity::class.java)
                intent.putExtra("pictureURI", thisIdea.latestAnswer.pictureFilename)
                startActivity(intent)
            }

            bOverviewQsetsEdit.id -> {
                this.showActiveQuestionSetsDialog()
            }

            // Opens the system Downloads view, where the exported file named in the notice is
            // found.
            tvOverviewDownloadFeedback.id -> {
                val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overview)

        // For an "idea" URI, the first 10 characters of the scheme-specific part are dropped and
        // the rest is parsed as a Long; text that is not a number throws NumberFormatException.
        if (intent.data != null && intent.data?.scheme == "idea") {
            ideaId = intent.data?.schemeSpecificPart?.substring(10).toString().toLong()
        }

        setTitleAgain()

        setDateFormat()

        val extras = intent.extras

        if (extras != null) {
            // The extra is read only when the URI gave no id, so an id from the URI takes
            // precedence.
            if (ideaId == -1L) {
                ideaId = extras.getLong("ideaId", -1L)
            }
        }

        // -1 means neither the URI nor the extras gave an id; the user is sent to MainActivity
        // with a toast message, this screen closes, and none of the views are bound.
        if (ideaId == -1L) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("toast", getString(R.string.toastNoIdeaFound))
            startActivity(intent)
            finish()
        } else {

            // The order matters: views are bound first, retrieveMyContent fills the fields that
            // setOrHideMyContent displays, and setDateCreatedAndChanged uses the format read
            // earlier by setDateFormat.
            thisIdea = Model.load(Idea::class.java, ideaId)

            viewHandles()
            setMyOnClickListeners()
            setCorrectNotesSection()
            retrieveMyContent()
            setDateCreatedAndChanged()
            setOrHideMyContent()
            setQuestionSets()

            tvCoreDateCreated.text = dateCreatedString
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_overview, menu)
        // Keeps the mail item so the export progress handlers can hide it during an export and
        // show it again afterwards.
        itemUpload = menu.findItem(R.id.action_mail)
        return true
    }

    override fun onDestroy() {
        if (ideasPresenter != null) ideasPresenter!!.clearPresentationCache()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Each index in the selection is matched against the same position in Qset.getAllByName().
     * That set is updated to "active" if its index is selected and to "passive" if not. If any
     * update reports a change, the activity relaunches with its own intent so layQsets is rebuilt
     * from scratch. For example, with sets [A, B, C] and selection [0, 2], A and C become "active"
     * and B becomes "passive".
     */
    override fun onDialogPositiveClick(selectedItemsIndexList: ArrayList<Int>) {

        var dialogResultedInSomeSetBeingActive: Boolean

        val allQsets: List<Qset> = Qset.getAllByName()
        ActiveAndroid.beginTransaction()
        try {

            var needsChange = false
            for ((i, qSet: Qset) in allQsets.withIndex()) {
                val statusChanged = if (selectedItemsIndexList.contains(i)) {
                    IdeaQset.updateStatus(ideaId, qSet.id, "active")
                } else {
                    IdeaQset.updateStatus(ideaId, qSet.id, "passive")
                }
                if (statusChanged) {
                    needsChange = true
                }
            }
            ActiveAndroid.setTransactionSuccessful()

            dialogResultedInSomeSetBeingActive = needsChange

        } finally {
            ActiveAndroid.endTransaction()
        }

        if (dialogResultedInSomeSetBeingActive) {
            finish()
            startActivity(intent)
        }
    }

    /**
     * Progress 0 starts the bar, 100 ends it, and any other value is shown as the bar's position.
     * The handler runs on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExportIdeaEvent(event: ExportIdeaEvent) {
        when (event.progress) {
            0 -> showExportIdeaLoading()
            100 -> stopExportIdeaLoading()
            else -> updateExportIdeaLoading(event.progress)
        }
    }

    /**
     * Shows the download notice with the exported file's name after the inDownloadFolder text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExportIdeaFeedbackEvent(event: ExportIdeaFeedbackEvent) {
        layOverviewDownloadFeedback.visibility = View.VISIBLE
        tvOverviewDownloadFeedback.text =
            getString(R.string.inDownloadFolder) +
                    ": " +
                    event.name
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_mail -> {
                showExportDialog()
                true
            }
            R.id.action_deleteIdea -> {
                val deleteIdeaIntent = Intent(this, DeleteIdeaActivity::class.java)
                deleteIdeaIntent.putExtra("ideaId", ideaId)
                deleteIdeaIntent.putExtra("ideaName", retrievedName)
                startActivity(deleteIdeaIntent)
                true
            }
            // The home button opens AllIdeasActivity without CLEAR_TOP and does not finish this
            // screen.
            android.R.id.home -> {
                val intent = Intent(this, AllIdeasActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Registration is limited to the started period, so export events that arrive while the screen
     * is stopped are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sets the action bar title from resources when an action bar exists; with none, the safe call
     * does nothing.
     */
    private fun setTitleAgain() {
        val actionBar = supportActionBar
        actionBar?.title = resources.getString(R.string.title_activity_idea_overview)
    }

    private fun updateExportIdeaLoading(progress: Int) {
        pbExportIdea.progress = progress
    }

    //from DialogExport#Listener
    override fun onExportSelectText() {
        mailIdeaWithNotes()
    }

    //From Listener in DialogExport
    override fun onExportSelectZip() {
        // Runs on the main dispatcher; the intent that Exporter builds for the single idea is
        // offered through a chooser.
        uiScope.launch {
            val intent : Intent = Exporter.exportSingleIdea(applicationContext, thisIdea)
            startActivity(Intent.createChooser(intent, getString(R.string.intentTitleSendIdeaWith)))
        }
    }

    companion object {
        /**
         * Fragment tag under which the question-set dialog is shown.
         */
        private const val Q_DIALOG_TAG = "qDialog"
    }



}
