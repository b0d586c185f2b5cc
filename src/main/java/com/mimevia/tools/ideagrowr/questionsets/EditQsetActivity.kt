/*
 * Shows and edits the answers to one question set for one idea; all content is exchanged with a
 * controller over the EventBus instead of being loaded here. The first resume posts an init event
 * with the ids from the intent, and later resumes ask for the content again. The controller's
 * provide event builds the answer views once and refills them every time. Pausing posts the
 * current views, ids and title, and finishing posts a clear event. Leaving through back, home or
 * the settings button first checks for changed answers and offers to save them.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.questionsets.EditQsetController.EditQsetControllerContent
import com.mimevia.tools.ideagrowr.questionsets.events.EditQsetControllerClearEvent
import com.mimevia.tools.ideagrowr.questionsets.events.EditQsetToNextEvent
import com.mimevia.tools.ideagrowr.questionsets.events.InitEditQsetControllerEvent
import com.mimevia.tools.ideagrowr.questionsets.events.ProvideEditQsetContentEvent
import com.mimevia.tools.ideagrowr.questionsets.events.RequestEditQsetControllerContentEvent
import com.mimevia.tools.ideagrowr.questionsets.events.SaveEditQsetControllerEvent
import com.mimevia.tools.ideagrowr.questionsets.events.StoreEditQsetControllerContentEvent

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditQsetActivity : AppCompatActivity() {
    companion object {
        const val TAG = "EditQsetActivity"
        const val INTENT_KEY_QSET_ID = "qsetId"
        const val INTENT_KEY_IDEA_ID = "ideaId"
    }

    /**
     * Set once the views are in the layout, so later provide events only refill them and later
     * resumes request content instead of posting another init event.
     */
    private var questionViewsCreated = false

    /**
     * Stays -1 until a provide event arrives, so navigating back before then passes -1 to
     * OverviewActivity.
     */
    var ideaId: Long
    var qsetId: Long
    private lateinit var bEditQsetToSettings : Button
    /**
     * Replaced by createQuestionViews and kept in layout order; used for change detection, saving
     * and the pause event.
     */
    var qaViews = ArrayList<QuestionAnswerView>()
    private var qsetTitle = ""

    init{
        ideaId = -1
        qsetId = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_qset)
        findViewById<Button>(R.id.bEditQsetSaveChanges).setOnClickListener { saveChanges() }
        bEditQsetToSettings = findViewById(R.id.bEditQsetToSettings)
        bEditQsetToSettings.setOnClickListener {
            // A "yes" in the dialog only posts the save event and stays on this screen. A "no"
            // opens ManageOwnSetsActivity without saving and does not finish this activity.
            if (isSomethingChanged()) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.updateSaveTitleDialog))
                        .setPositiveButton(getString(R.string.updateSavePositiveDialog), { dialog, which ->
                            saveChanges()
                        })
                        .setNegativeButton(getString(R.string.wNo), { dialog, which ->
                            val myIntent = Intent(this, ManageOwnSetsActivity::class.java)
                            startActivity(myIntent)
                        })
                        .show()

            } else {
                val myIntent = Intent(this, ManageOwnSetsActivity::class.java)
                startActivity(myIntent)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_edit_qset, menu)

        // Return true to display menu
        return true
    }

    /**
     * Shared by system back and the action bar home item. With no changes, or after "no", it
     * returns to OverviewActivity with the idea id and CLEAR_TOP, hides the keyboard and finishes.
     * After "yes" it does not navigate; onQsetToNextEvent performs the same steps when that event
     * arrives.
     */
    private fun backAndCheck() {
        if (isSomethingChanged()) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.updateSaveTitleDialog))
                    .setPositiveButton(getString(R.string.updateSavePositiveDialog), { dialog, which ->
                        saveChanges()
                    })
                    .setNegativeButton(getString(R.string.wNo), { dialog, which ->
                        val myIntent = Intent(this, OverviewActivity::class.java)
                        myIntent.putExtra(INTENT_KEY_IDEA_ID, ideaId)
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(myIntent)
                        hideSoftKeyboard()
                        finish()
                    })
                    .show()

        } else {
            val myIntent = Intent(this, OverviewActivity::class.java)
            myIntent.putExtra(INTENT_KEY_IDEA_ID, ideaId)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(myIntent)
            hideSoftKeyboard()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_save -> {
                saveChanges()
                true
            }
            android.R.id.home -> {
                backAndCheck()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onPause() {
        super.onPause()
        // Posted on every pause, including the one before finishing, so the controller gets the
        // current views before any clear event from onStop.
        EventBus.getDefault().post(StoreEditQsetControllerContentEvent(qaViews, ideaId, qsetId, qsetTitle))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProvideEditQsetContentEvent(event: ProvideEditQsetContentEvent) {
        ideaId = event.ideaId
        qsetId = event.qsetId
        qsetTitle = event.qsetTitle

        if (!questionViewsCreated) {
            createQuestionViews(event.myEditQsetControllerContents)
            questionViewsCreated = true
        }
        populateQuestions(event.myEditQsetControllerContents)
        supportActionBar?.title = event.qsetTitle
        var tvQuestionBy = findViewById<TextView>(R.id.tvEditQsetQuestionBy)
        if (event.showMadeByText) {
            tvQuestionBy.visibility = View.VISIBLE
            tvQuestionBy.text = getString(R.string.qsets_questions_by) + " " + event.qSetAuthorName
        } else{
            tvQuestionBy.visibility = View.GONE
        }
        if (!event.isProvidedByApp){
            bEditQsetToSettings.visibility = View.VISIBLE
        } else{
            bEditQsetToSettings.visibility = View.GONE
        }
    }

    /**
     * Returns at the first view whose answer differs from its initial answer; an empty list gives
     * false.
     */
    private fun isSomethingChanged(): Boolean {
        for (item in qaViews) {
            if (item.answerIsChanged()) {
                return true
            } else {
                Log.d(TAG, "isSomethingChanged: in this loop item answer did not change: ${item.getAnswerText()}, initial answer was: ${item.initialAnswerText}")
            }
        }
        return false // if nothing has changed, return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQsetToNextEvent (event : EditQsetToNextEvent){
        val myIntent = Intent(this, OverviewActivity::class.java)
        myIntent.putExtra(INTENT_KEY_IDEA_ID, ideaId)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(myIntent)
        hideSoftKeyboard()
        finish()
    }

    /**
     * EventBus registration happens in onStart, before this method, so the activity can already
     * receive the controller's reply. If an extra is missing, getLong returns 0. These locals
     * shadow the fields, which keep -1 until the provide event.
     */
    override fun onResume() {
        if (questionViewsCreated) {
            EventBus.getDefault().post(RequestEditQsetControllerContentEvent())
        } else {
            var bundle = this.intent.extras
            if (bundle != null) {
                var ideaId = bundle.getLong(INTENT_KEY_IDEA_ID)
                var qsetId = bundle.getLong(INTENT_KEY_QSET_ID)
                EventBus.getDefault().post(InitEditQsetControllerEvent(ideaId, qsetId))

            } else {
                Log.d(TAG, "onResume: bundle was null")
            }
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // isFinishing separates leaving for good from being covered by another screen. The
        // controller is cleared only in the first case, so its content is still there when the
        // activity resumes.
        if (isFinishing) {
            EventBus.getDefault().post(EditQsetControllerClearEvent())
        }
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Matches content to views by question id, so the cost is items times views. Each matching
     * view gets the text, hint, answer, answer id and initial answer, and isSomethingChanged later
     * compares against that initial answer.
     */
    private fun populateQuestions(items: ArrayList<EditQsetControllerContent>) {
        for (content in items) {
            for (questionView in qaViews) {
                if (questionView.questionId == content.questionId) {
                    questionView.setQuestionHintText(content.questionHintText)
                    questionView.setQuestionText(content.questionTitle)
                    questionView.setAnswerText(content.answerText)
                    questionView.answerId = content.answerId
                    questionView.setInitialAnswer(content.initialAnswerText)
                }
            }
        }
    }

    // creates all the necessary question views
    private fun createQuestionViews(items: ArrayList<EditQsetControllerContent>) {
        var aQuestionView: QuestionAnswerView
        var i = 0
        // Starts a new list, so views from an earlier call are no longer tracked. If the layout is
        // not found, the views are still tracked but never shown.
        qaViews = ArrayList()
        val layEditQset = findViewById<LinearLayout>(R.id.layEditQset)

        for (item in items) {
            aQuestionView = QuestionAnswerView(this,
                    item.questionId,
                    item.questionTitle,
                    item.questionHintText,
                    item.answerId,
                    item.answerText,
                    item.initialAnswerText)

            qaViews.add(aQuestionView)
            // The index puts the items in order at the top of the layout, ahead of any existing
            // children; for example, the third item goes in at position 2.
            layEditQset?.addView(aQuestionView, i++)
        }
    }

    override fun onBackPressed() {
        backAndCheck()
    }
    // saving procedure for what is in the question views
    private fun saveChanges() {
        // Posts the list of views itself; the answers are not read here.
        EventBus.getDefault().post(SaveEditQsetControllerEvent(qaViews))
    }

    private fun hideSoftKeyboard() {
        // Skipped when no view has focus, because the focused view's window token is needed to
        // close the keyboard.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }
}
