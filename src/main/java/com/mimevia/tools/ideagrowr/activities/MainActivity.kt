/*
 * Runs the home screen: each onResume counts ideas, shows either a welcome layout or an ideas
 * layout, and fills up to three recent-note rows from Answer.getRecentAnswers(3). showNoteLayout
 * stores each row's note id and media filename in paired fields, and the row Play buttons and
 * goToNote later use those fields to find that row's note. Two collapsible sections read and flip
 * booleans in the packageName_preferences file. The options menu is chosen from ideaCount, which
 * onResume refreshes before calling invalidateOptionsMenu. onStart broadcasts a widget refresh,
 * and the DialogExport callbacks build export intents on the main coroutine scope and open a
 * chooser.
 */
package com.mimevia.tools.ideagrowr.activities

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.ideas.LatestIdeasComponent
import com.mimevia.tools.ideagrowr.importexport.DialogExport
import com.mimevia.tools.ideagrowr.importexport.ImportExportActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.AllNotesActivity
import com.mimevia.tools.ideagrowr.settings.SettingsActivity
import com.mimevia.tools.ideagrowr.util.Exporter
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.util.TextUtils
import com.mimevia.tools.ideagrowr.util.Track
import com.mimevia.tools.ideagrowr.widgets.CreateIdeaAllWidget
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home activity that also receives the export choices of DialogExport through
 * ExportDialogListener, answering each one with a share chooser.
 */
class MainActivity : AppCompatActivity(), DialogExport.ExportDialogListener {

    private lateinit var bCreateNewIdea: Button
    private lateinit var bCreateFirstIdea: Button
    private lateinit var bMainAllIdeas: Button
    private lateinit var bWriteNote: Button
    private lateinit var bToImportExportShare: Button

    private lateinit var layNotesTitle: LinearLayout

    private lateinit var tvRecentNotesTitle: TextView
    private lateinit var firstLatestNote: RelativeLayout
    private lateinit var secondLatestNote: RelativeLayout
    private lateinit var thirdLatestNote: RelativeLayout

    private lateinit var tvHomeQuestion: TextView
    private lateinit var tvMainTitle: TextView
    private lateinit var tvMainFirstAlinea: TextView
    private lateinit var tvMainSecondTitle: TextView
    private lateinit var tvMainSecondAlinea: TextView
    private lateinit var tvMainThird: TextView

    private lateinit var bToTinyUX: Button
    private lateinit var bToCodum: Button
    private lateinit var bToTelegram: Button
    private lateinit var bToSlack: Button

    private lateinit var bToggleToolsTips: ImageButton
    private lateinit var bToggleNotes: ImageButton

    private lateinit var layToolsTips: LinearLayout
    private lateinit var layToolsTipsContent: LinearLayout
    private lateinit var layNotesContent: LinearLayout


    /**
     * Refreshed only in onResume from Idea.countIdeas(). It is read by onCreateOptionsMenu to pick
     * a menu and by updateLabels for the button count.
     */
    private var ideaCount: Int = 0
    private var latestNoteCount: Int = 0
    /**
     * Time of the last back press that showed the toast, in milliseconds. It starts at 0, so the
     * first press always takes the toast branch.
     */
    private var lastBackPress = 0L
    /**
     * These three ids are written by showNoteLayout for its row and read by goToNote. They stay 0
     * until a note has filled that row.
     */
    private var firstNoteId: Long = 0L
    private var secondNoteId: Long = 0L
    private var thirdNoteId: Long = 0L

    /**
     * Overwritten on every onCreateOptionsMenu call, so its starting value only matters before the
     * first menu build.
     */
    private var menuRes = R.menu.menu_main_no_ideas

    // Toasts
    private lateinit var backToast: Toast

    // Media Player
    private var firstNoteFile: String = ""
    /**
     * Together with firstNoteFile, these hold the filename of each row's answer as last set by
     * showNoteLayout. The Play handler picks one by row when clicked, so it always uses the latest
     * value.
     */
    private var secondNoteFile: String = ""
    private var thirdNoteFile: String = ""
    /**
     * One player is shared by all three note rows. setDataSource only works on a reset player, so
     * Play resets it first (another row may still be playing); the completion listener and the
     * Stop button call stop() and reset() too. onDestroy releases it.
     */
    private val mediaPlayer = MediaPlayer()

    // Preferences & Prefs Keys
    private val keyShowToolsTips = "KEY_SHOW_TOOLS_TIPS"
    /**
     * Both keys live in the packageName + "_preferences" file, read with a default of true, so a
     * missing key means the section is expanded.
     */
    private val keyShowNotes = "KEY_SHOW_NOTES"
    /**
     * Cached copies that updateNotesToggle and updateToolsTipsToggle rewrite. The toggle functions
     * read the stored value, not these fields.
     */
    private var showToolsTips = true
    private var showNotes = true

    // Coroutine scopes
    private val backgroundScope = CoroutineScope(Dispatchers.Default)
    /**
     * mainScope runs the export callbacks on the main dispatcher so they can call startActivity.
     * backgroundScope uses the Default dispatcher for some tracking calls.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)


    //--- // --- // --- // --- // ---

    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView must come before viewHandles so the lookups find views, and viewHandles
        // must come before setOnClickListeners because the listeners use those lateinit fields.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTitleAgain()
        viewHandles()
        setOnClickListeners()

        // An optional "toast" string extra is shown as a long toast. A null or empty value shows
        // nothing.
        val bundle = intent.extras
        if (bundle != null) {
            val message = bundle.getString("toast")
            if(message != null && message != "") {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Example: ideaCount 0 keeps menu_main_no_ideas, 1 picks menu_main, and 2 or more picks
        // menu_main_more_ideas. onResume calls invalidateOptionsMenu after refreshing the count so
        // this runs again.
        menuRes = R.menu.menu_main_no_ideas
        if (ideaCount >= 2) { menuRes = R.menu.menu_main_more_ideas }
        else if (ideaCount != 0) { menuRes = R.menu.menu_main }
        menuInflater.inflate(menuRes, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
            R.id.action_like -> { startActivity(Intent(this, LikeActivity::class.java)); true }
            R.id.action_info -> { startActivity(Intent(this, InfoActivity::class.java)); true }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onBackPressed() {
        // The second press must come within 3500 ms. Example: a toast at t=10000 sets
        // lastBackPress=10000. A press at 12000 checks 10000 < 8500, which is false, so the
        // activity finishes. A press at 14000 checks 10000 < 10500, which is true, so the toast
        // shows again.
        if(lastBackPress < System.currentTimeMillis() - 3500) {
            backToast = Toast.makeText(this, getString(R.string.toastBackAgainToClose), Toast.LENGTH_SHORT)
            backToast.show()
            lastBackPress = System.currentTimeMillis()
        } else {
            // backToast is already set here, because reaching this branch needs a prior press that
            // went through the toast branch.
            backToast.cancel()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called before updateLabels, so the labels are re-read from resources after it on every
        // resume.
        MyMethods.setCorrectLanguage(this)

        updateToolsTipsToggle()
        updateNotesToggle()
        // updateLabels runs before ideaCount is refreshed below, so its count may be stale. The
        // ideas branch sets the All Ideas text again with the fresh count.
        updateLabels()
        // Notes: By default Latest Notes does NOT have a title
        layNotesTitle.visibility = View.GONE

        // The count is refreshed first and the menu is then invalidated, so onCreateOptionsMenu
        // sees the new value.
        ideaCount = Idea.countIdeas()
        invalidateOptionsMenu()
        findViewById<LatestIdeasComponent>(R.id.latestIdeas).loadIdeas()
        if(ideaCount != 0) {
            showIdeasLayout()
            if (ideaCount > 1) {
                // Stored as the strings "false" or "true", not as booleans. It becomes "false" for
                // two or more ideas and "true" for none. With exactly one idea it is left as it
                // was.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("isFirstIdeaNotificationShown", "false").apply()
            }
            bMainAllIdeas.text = String.format("%s (%d)", getString(R.string.bMainAllIdeas), ideaCount)

            val firstNote: Answer?
            val secondNote: Answer?
            val thirdNote: Answer?
            val latestNotes = Answer.getRecentAnswers(3)
            // Each row is filled only if the list reaches its index and is hidden otherwise.
            // Example: two answers fill rows one and two and hide row three. The title shows
            // because the size is above 0.
            if(latestNotes.size > 0) {
                layNotesTitle.visibility = View.VISIBLE
                firstNote = latestNotes[0]
                showNoteLayout(firstLatestNote, firstNote)
            } else {
                hideNoteLayout(firstLatestNote)
            }
            if(latestNotes.size > 1) {
                secondNote = latestNotes[1]
                showNoteLayout(secondLatestNote, secondNote)
            } else {
                hideNoteLayout(secondLatestNote)
            }
            if(latestNotes.size > 2) {
                thirdNote = latestNotes[2]
                showNoteLayout(thirdLatestNote, thirdNote)
            } else {
                hideNoteLayout(thirdLatestNote)
            }

        } else {
            // With no ideas at all, the recent-notes rows are not filled. showWelcomeLayout hides
            // them instead.
            showWelcomeLayout()
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("isFirstIdeaNotificationShown", "true").apply()
        }

    }

    override fun onStart() {
        // An explicit ACTION_APPWIDGET_UPDATE broadcast goes to CreateIdeaAllWidget with the ids
        // of all its placed widgets, so they refresh each time this activity starts. With none
        // placed, the id array is empty.
        super.onStart()
        // Update AppWidget
        val mAppWidgetManager = AppWidgetManager.getInstance(application)
        val mWidget = ComponentName(application, CreateIdeaAllWidget::class.java)
        val updateIntent = Intent(this, CreateIdeaAllWidget::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val widgetIds = mAppWidgetManager.getAppWidgetIds(mWidget)
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        sendBroadcast(updateIntent)
    }

    override fun onDestroy() {
        // Releases the shared player before the activity is torn down. After release it cannot be
        // used again.
        mediaPlayer.release()
        super.onDestroy()
    }

    //--- // --- // --- // --- // ---

    private fun viewHandles() {
        // Each of these fields is lateinit, so this function must run before any code that touches
        // them.
        bCreateNewIdea = findViewById(R.id.bCreateNewIdea)
        bCreateFirstIdea = findViewById(R.id.bCreateFirstIdea)

        layToolsTips = findViewById(R.id.tools_tips)
        layToolsTipsContent = layToolsTips.findViewById(R.id.layToolsTipsContent)
        // The tool buttons and their toggle are looked up under the layToolsTips container rather
        // than from the whole layout.
        bToTinyUX = layToolsTips.findViewById(R.id.bToTinyUX)
        bToCodum = layToolsTips.findViewById(R.id.bToCodum)
        bToTelegram = layToolsTips.findViewById(R.id.bToTelegram)
        bToSlack = layToolsTips.findViewById(R.id.bToSlack)
        bToggleToolsTips = layToolsTips.findViewById(R.id.bToggleToolsTips)

        bMainAllIdeas = findViewById(R.id.bMainAllIdeas)
        bWriteNote = findViewById(R.id.bWriteNote)

        bToImportExportShare = findViewById(R.id.bToImportExportShare)

        layNotesContent = findViewById(R.id.layNotesContent)
        layNotesTitle = findViewById(R.id.layNotesTitle)
        bToggleNotes = findViewById(R.id.bToggleNotes)

        tvRecentNotesTitle = findViewById(R.id.tvRecentNotesTitle)
        // All three rows hold children with the same ids (tvLatestNote, bMainNoteItemPlay, and so
        // on), so later code always searches inside a given row.
        firstLatestNote = findViewById(R.id.first_latest_note)
        secondLatestNote = findViewById(R.id.second_latest_note)
        thirdLatestNote = findViewById(R.id.third_latest_note)

        tvHomeQuestion = findViewById(R.id.tvHomeQuestion)
        tvMainTitle = findViewById(R.id.tvMainTitle)
        tvMainFirstAlinea = findViewById(R.id.tvMainFirstAlinea)
        tvMainSecondTitle = findViewById(R.id.tvMainSecondTitle)
        tvMainSecondAlinea = findViewById(R.id.tvMainSecondAlinea)
        tvMainThird = findViewById(R.id.tvMainThird)
    }

    private fun setOnClickListeners() {

        // Button - bCreateNewIdea
        bCreateNewIdea.setOnClickListener {
            val intent = Intent(this, CreateIdeaActivity::class.java)
            startActivity(intent)
        }
        // Button - bCreateFirstIdea
        bCreateFirstIdea.setOnClickListener {
            val intent = Intent(this, CreateIdeaActivity::class.java)
            startActivity(intent)
        }

        // Button - bMainAllIdeas
        bMainAllIdeas.setOnClickListener {
            val intent = Intent(this, AllIdeasActivity::class.java)
            startActivity(intent)
        }
        // Button - bWriteNote
        bWriteNote.setOnClickListener {
            val intent = Intent(this, CreateNoteActivity::class.java)
            // The "type" extra tells CreateNoteActivity this note comes from the quick-write
            // button.
            intent.putExtra("type", "quickWrite")
            startActivity(intent)
        }

        // Play Audio Note
        val layouts = listOf(firstLatestNote, secondLatestNote, thirdLatestNote)
        // Each row gets its own Play/Stop pair captured in the closures. The row's filename is
        // resolved at click time, not at setup.
        for(layout in layouts) {
            val bPlay = layout.findViewById<ImageButton>(R.id.bMainNoteItemPlay)
            val bStop = layout.findViewById<ImageButton>(R.id.bMainNoteItemStop)

            // Button Play Audio
            bPlay.setOnClickListener {
                // The buttons are swapped before preparing. If an IOException occurs they are
                // swapped back, and other exception types are not caught here.
                bStop.visibility = View.VISIBLE
                bPlay.visibility = View.INVISIBLE
                try {
                    val currentNoteFile: String = when {
                        layout == firstLatestNote -> { firstNoteFile }
                        layout == secondLatestNote -> { secondNoteFile }
                        layout == thirdLatestNote -> { thirdNoteFile }
                        else -> { firstNoteFile }
                    }
                    val mediaFile = FileUtils.getCurrentMediaFilePath(currentNoteFile)
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(mediaFile)
                    // prepare() is the synchronous form, so start() can follow directly once it
                    // returns.
                    mediaPlayer.prepare()
                    // The listener is replaced on every Play. When playback ends, it restores the
                    // buttons of the row that started it and resets the player for the next
                    // setDataSource.
                    mediaPlayer.setOnCompletionListener { mp ->
                        bPlay.visibility = View.VISIBLE
                        bStop.visibility = View.GONE
                        mp.stop()
                        mp.reset()
                    }
                    mediaPlayer.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                    bStop.visibility = View.GONE
                    bPlay.visibility = View.VISIBLE
                }
            }

            // Button Stop Audio
            bStop.setOnClickListener {
                // Restores this row's buttons, then stops and resets the shared player whichever
                // row started it.
                bStop.visibility = View.GONE
                bPlay.visibility = View.VISIBLE
                mediaPlayer.stop()
                mediaPlayer.reset()
            }
        } // For-loop ends


        // Button - bToImportExportShare
        bToImportExportShare.setOnClickListener {
            val intent = Intent(this, ImportExportActivity::class.java)
            startActivity(intent)
        }

        // Button Toggle Show Notes
        bToggleNotes.setOnClickListener {
            toggleNotes()
        }

        // Button Toggle Show Tools Tips
        bToggleToolsTips.setOnClickListener {
            toggleToolsTips()
        }

        // Button - bToTinyUX
        bToTinyUX.setOnClickListener {
            // Tracking is launched on backgroundScope, and the browser intent is started without
            // waiting for it.
            backgroundScope.launch { Track.trackPromo(this@MainActivity, "tinyux") }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://maker.example/?from=ig")
            startActivity(intent)
        } // bToTinyUX ends

        // Button to Telegram
        bToTelegram.setOnClickListener {
            // Same pattern as above: tracking runs on the Default dispatcher while the view intent
            // starts at once.
            backgroundScope.launch { Track.trackPromo(this@MainActivity, "telegram") }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://t.me/examplechannel")
            startActivity(intent)
        } // bToTelegram ends

        // Button - bToCodum
        bToCodum.setOnClickListener {
            // Here trackPromo runs directly in the click handler before the intent starts, unlike
            // the two handlers above.
            Track.trackPromo(this, "codum")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://partner.example/?utm_source=partner&utm_medium=exampleapp")
            startActivity(intent)
        } // bToCodum ends

        // Button to Slack
        bToSlack.setOnClickListener {
            // Like the handler above, tracking runs inline on the click thread before the intent
            // is sent.
            Track.trackPromo(this, "slack")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://join.slack.com/t/exampleworkspace/shared_invite/INVITE_CODE_PLACEHOLDER")
            startActivity(intent)
        } // bToSlack ends

    }

    // Function to go to a specific Idea Note
    fun goToNote(view: View?) {
        // The clicked view matches a row if it is the row itself or a direct child of it. Example:
        // a tap on a view whose parent is secondLatestNote loads secondNoteId. A null or more
        // deeply nested view falls back to the first note.
        val intent = Intent(this, AllNotesActivity::class.java)
        var theNote: Answer? = null

        when {
            view == firstLatestNote || view?.parent == firstLatestNote -> {
                theNote = Model.load(Answer::class.java, firstNoteId)
            }
            view == secondLatestNote || view?.parent == secondLatestNote -> {
                theNote = Model.load(Answer::class.java, secondNoteId)
            }
            view == thirdLatestNote || view?.parent == thirdLatestNote -> {
                theNote = Model.load(Answer::class.java, thirdNoteId)
            }
            else -> {
                theNote = Model.load(Answer::class.java, firstNoteId)
            }
        }

        // Navigation needs both the note and its parent idea. AllNotesActivity gets the idea id
        // and a "fromMain" string extra of "True", and otherwise a short toast is shown.
        if (theNote != null && theNote.parentIdea != null) {
            val ideaId = theNote.parentIdea.id
            intent.putExtra("ideaId", ideaId)
            intent.putExtra("fromMain", "True")
            startActivity(intent)
        } else {
            Toast.makeText(this, "Sorry, something went wrong. Can't find this note.", Toast.LENGTH_SHORT).show()
        }

    }

    //--- // --- // --- // --- // ---

    private fun showWelcomeLayout() {
        // Shown when there are no ideas: the intro texts and the first-idea button appear, and the
        // normal buttons are hidden.
        tvHomeQuestion.text = getString(R.string.mainQuestionFirst)
        // Show & hide Buttons
        bCreateNewIdea.visibility = View.GONE
        bMainAllIdeas.visibility = View.GONE
        bWriteNote.visibility = View.GONE
        // Show & hide Text
        tvMainTitle.visibility = View.VISIBLE
        tvMainFirstAlinea.visibility = View.VISIBLE
        tvMainSecondTitle.visibility = View.VISIBLE
        tvMainSecondAlinea.visibility = View.VISIBLE
        tvMainThird.visibility = View.VISIBLE
        // Latest Notes
        firstLatestNote.visibility = View.GONE
        secondLatestNote.visibility = View.GONE
        thirdLatestNote.visibility = View.GONE

        // Hide Latest Notes
        val layouts = listOf(firstLatestNote, secondLatestNote, thirdLatestNote)
        // Every child of each row is hidden too. showIdeasLayout re-shows only the row and
        // tvLatestNote, and showNoteLayout decides the rest.
        for(layout in layouts) {
            layout.visibility = View.GONE
            val latestNote = layout.findViewById<TextView>(R.id.tvLatestNote)
            val ivLatestNote = layout.findViewById<ImageView>(R.id.ivLatestNote)
            val ivNotePreview = layout.findViewById<ImageView>(R.id.ivNotePreview)
            val bMainNoteItemPlay = layout.findViewById<ImageButton>(R.id.bMainNoteItemPlay)
            val bMainNoteItemStop = layout.findViewById<ImageButton>(R.id.bMainNoteItemStop)

            latestNote.visibility = View.GONE
            ivLatestNote.visibility = View.GONE
            ivNotePreview.visibility = View.GONE
            bMainNoteItemPlay.visibility = View.GONE
            bMainNoteItemStop.visibility = View.GONE

        }
        // Show & hide Buttons
        bCreateFirstIdea.visibility = View.VISIBLE
    } // End of showWelcomeLayout

    /**
     * Makes all three rows visible. onResume then hides the unused rows through hideNoteLayout, so
     * this call has to come first.
     */
    private fun showIdeasLayout() {
        // Show / Hide Buttons
        bCreateNewIdea.visibility = View.VISIBLE
        bMainAllIdeas.visibility = View.VISIBLE
        bWriteNote.visibility = View.VISIBLE
        // Show / Hide Text
        tvMainTitle.visibility = View.GONE
        tvMainFirstAlinea.visibility = View.GONE
        tvMainSecondTitle.visibility = View.GONE
        tvMainSecondAlinea.visibility = View.GONE
        tvMainThird.visibility = View.GONE
        // Show / Hide Buttons
        bCreateFirstIdea.visibility = View.GONE
        // Show / Hide Layouts & Latest Notes
        // Notes: By default, Latest Notes does NOT have a title
        layNotesTitle.visibility = View.GONE
        // Only tvLatestNote is restored here. The Play button and preview visibility are set per
        // answer type in showNoteLayout.
        val layouts = listOf(firstLatestNote, secondLatestNote, thirdLatestNote)
        for(layout in layouts) {
            layout.visibility = View.VISIBLE
            val latestNote = layout.findViewById<TextView>(R.id.tvLatestNote)
            latestNote.visibility = View.VISIBLE
        }
    } // End of showIdeasLayout


    private fun hideNoteLayout(layout: RelativeLayout) {
        // Hides every child and then the row itself. showNoteLayout does not set the row back to
        // visible; showIdeasLayout does that on the next resume.
        val latestNote = layout.findViewById<TextView>(R.id.tvLatestNote)
        val ivLatestNote = layout.findViewById<ImageView>(R.id.ivLatestNote)
        val ivNotePreview = layout.findViewById<ImageView>(R.id.ivNotePreview)
        val bMainNoteItemPlay = layout.findViewById<ImageButton>(R.id.bMainNoteItemPlay)
        val bMainNoteItemStop = layout.findViewById<ImageButton>(R.id.bMainNoteItemStop)

        latestNote.visibility = View.GONE
        ivLatestNote.visibility = View.GONE
        ivNotePreview.visibility = View.GONE
        bMainNoteItemPlay.visibility = View.GONE
        bMainNoteItemStop.visibility = View.GONE
        layout.visibility = View.GONE
    } // End of hideNoteLayout


    private fun showNoteLayout(layout: RelativeLayout, answer: Answer?) {
        // Fills one row from an answer. It records the answer's id and filename for that row, sets
        // the media controls by answer.type, and writes a shortened, linked preview text.
        val bPlay = layout.findViewById<ImageButton>(R.id.bMainNoteItemPlay)
        val tvLatestNote = layout.findViewById<TextView>(R.id.tvLatestNote)
        val ivLatestNote = layout.findViewById<ImageView>(R.id.ivLatestNote)
        val ivNotePreview = layout.findViewById<ImageView>(R.id.ivNotePreview)

        if (answer != null) {
            // The answer text goes through filterTextForTags before it is cut or linked below.
            var latestAnswerText = TextUtils.filterTextForTags(answer.text)
            // The row passed in decides which id/filename pair is written, and goToNote and the
            // Play handler later read the same pair.
            when (layout) {
                firstLatestNote -> {
                    firstNoteId = answer.id
                    firstNoteFile = answer.filename
                }
                secondLatestNote -> {
                    secondNoteId = answer.id
                    secondNoteFile = answer.filename
                }
                thirdLatestNote -> {
                    thirdNoteId = answer.id
                    thirdNoteFile = answer.filename
                }
            }
            // Even when an answer was passed in, the row is hidden if countUnrelated() reports no
            // notes.
            latestNoteCount = Answer.countUnrelated()
            if(latestNoteCount == 0) {
                hideNoteLayout(layout)
            }

            // "audio" shows Play only. "picture" shows a thumbnail only. "picture audio" shows
            // both. Any other type shows neither. Thumbnails come from pictureFilename, not
            // filename.
            when(answer.type) {
                "audio" -> {
                    bPlay.visibility = View.VISIBLE
                    ivNotePreview.visibility = View.GONE
                }
                "picture" -> {
                    bPlay.visibility = View.GONE
                    ivNotePreview.visibility = View.VISIBLE
                    loadThumbnail(ivNotePreview, FileUtils.getCurrentMediaFilePath(answer.pictureFilename))
                    ivLatestNote.visibility = View.GONE
                }
                "picture audio" -> {
                    bPlay.visibility = View.VISIBLE
                    ivNotePreview.visibility = View.VISIBLE
                    ivLatestNote.visibility = View.GONE
                    loadThumbnail(ivNotePreview, FileUtils.getCurrentMediaFilePath(answer.pictureFilename))
                }
                else -> {
                    ivNotePreview.visibility = View.GONE
                    bPlay.visibility = View.GONE
                }
            }
            var finalText = latestAnswerText
            // Shorten long notes to a preview
            if (latestAnswerText.length > 163) {
                finalText = latestAnswerText.substring(0, 163) + "..."
            }
            // Idea links are added with packageName to the already shortened text, and
            // setTextExtra then puts the result into the row's TextView.
            TextUtils.setTextExtra(tvLatestNote, TextUtils.addIdeaLinks(packageName, finalText))
        } else {
            hideNoteLayout(layout)
        }
    } // End of showNoteLayout


    private fun loadThumbnail(ivView: ImageView, filePath: String) {
        // Picasso loads the file asynchronously, scales it to 34 by 34 pixels with centerCrop so
        // the square is filled, and puts it into the view.
        Picasso.get()
            .load(File(filePath))
            .resize(34, 34)
            .centerCrop()
            .into(ivView)
    } // End of loadThumbnail


    private fun updateLabels() {
        // Every label is re-read from resources here, so onResume refreshes the text after
        // setCorrectLanguage.
        bMainAllIdeas.text = String.format("%s (%d)", getString(R.string.bMainAllIdeas), ideaCount)
        bCreateNewIdea.text = getString(R.string.wCreateIdea)
        bWriteNote.text = getString(R.string.wWriteNote)

        bCreateFirstIdea.text = getString(R.string.bCreateFirstIdea)
        tvMainTitle.text = getString(R.string.tvMainTitle)
        tvMainFirstAlinea.text = getString(R.string.tvMainFirstAlinea)
        tvMainSecondTitle.text = getString(R.string.tvMainSecondTitle)
        tvMainSecondAlinea.text = getString(R.string.tvMainSecondAlinea)
        tvMainThird.text = getString(R.string.tvMainThird)
    } // End of updateLabels


    private fun updateNotesToggle() {
        // This is the same file name that Android's default PreferenceManager preferences use.
        // When the key is absent, the value is true and the section shows.
        val prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        showNotes = prefs.getBoolean(keyShowNotes, true) ?: true
        if(showNotes == true) {
            layNotesContent.visibility = View.VISIBLE
            bToggleNotes.setImageResource(R.drawable.baseline_expand_less_24)
        } else {
            layNotesContent.visibility = View.GONE
            bToggleNotes.setImageResource(R.drawable.baseline_expand_more_24)
        }
    } // End of updateNotesToggle


    private fun updateToolsTipsToggle() {
        val prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        showToolsTips = prefs.getBoolean(keyShowToolsTips, true) ?: true
        if(showToolsTips == true) {
            layToolsTipsContent.visibility = View.VISIBLE
            bToggleToolsTips.setImageResource(R.drawable.baseline_expand_less_24)
        } else {
            layToolsTipsContent.visibility = View.GONE
            bToggleToolsTips.setImageResource(R.drawable.baseline_expand_more_24)
        }

    } // End of updateToolsTipsToggle

    private fun toggleNotes() {
        // Reads the stored value rather than the cached field and writes its negation. Because
        // apply() updates the in-memory preferences at once, updateNotesToggle reads the new value
        // back.
        val prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        val showNotes = prefs.getBoolean(keyShowNotes, true) ?: true
        prefs.edit().putBoolean(keyShowNotes, !showNotes).apply()
        updateNotesToggle()
    } // End of toggleNotes

    private fun toggleToolsTips() {
        // Same flow as toggleNotes: flip the stored boolean, then let updateToolsTipsToggle redraw
        // the section and its arrow icon.
        val prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        val showToolsTips = prefs.getBoolean(keyShowToolsTips, true) ?: true
        prefs.edit().putBoolean(keyShowToolsTips, !showToolsTips).apply()
        updateToolsTipsToggle()
    } // End of toggleToolsTips


    private fun setTitleAgain() {
        // Sets the action bar title to app_name when the activity has a support action bar.
        // onCreate calls it before building the rest of the screen.
        supportActionBar?.title = resources.getString(R.string.app_name)
    }


    //--- DialogExport ---//

    override fun onExportSelectText() {
        // Launched on mainScope, so both the Exporter call and startActivity run on the main
        // dispatcher. The chooser title comes from sendAllEmailDialogTitle.
        mainScope.launch {
            val exportIntent = Exporter.exportAllIdeasText(applicationContext)
            startActivity(
                Intent.createChooser(
                    exportIntent,
                    applicationContext.getString(R.string.sendAllEmailDialogTitle)
                )
            )
        }
    }

    override fun onExportSelectZip() {
        // The zip choice follows the same path as the text export but calls exportAllIdeas and
        // uses a different chooser title.
        mainScope.launch {
            val exportIntent = Exporter.exportAllIdeas(applicationContext)
            startActivity(
                Intent.createChooser(
                    exportIntent,
                    getString(R.string.intentTitleSendIdeaWith)
                )
            )
        }
    }

} // <-- Class ends here
