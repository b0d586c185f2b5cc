/*
 * Edits an idea's name, description and perspective selections, and swaps state with other parts
 * of the app over the default EventBus instead of writing the Idea itself. onCreate reads the id
 * and loads the Idea. onStart registers, and onResume posts an init event on the first pass or a
 * content request after that. The reply arrives in onProvideUpdateCoreContentEvent, which builds
 * the perspective views once and fills the fields and their baselines. onPause posts the current
 * edits, and onStop posts a clear event only when finishing. Saving posts the edits plus a changed
 * flag, and a later next event moves to the overview.
 */
package com.mimevia.tools.ideagrowr.idea

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.events.InitUpdateCoreEvent
import com.mimevia.tools.ideagrowr.idea.events.ProvideUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.RequestUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.SaveUpdateCoreEvent
import com.mimevia.tools.ideagrowr.idea.events.StoreUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.UpdateCoreClearEvent
import com.mimevia.tools.ideagrowr.idea.events.UpdateCoreNextEvent
import com.mimevia.tools.ideagrowr.perspectives.CreateOwnPerspectiveActivity
import com.mimevia.tools.ideagrowr.perspectives.SetPerspectiveView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UpdateCoreActivity : AppCompatActivity() {

    /**
     * Read in onCreate and onResume; the outgoing Intents to OverviewActivity write the same key
     * as a literal string.
     */
    private val INTENT_KEY_IDEA_ID = "ideaId"


    /**
     * Null when Model.load finds no row for ideaId; then saveChanges and onPause post nothing.
     */
    private var thisIdea: Idea? = null

    private lateinit var bUpdateCore: Button

    private lateinit var etName: EditText
    /**
     * Assigned only in saveChanges, so reading it before the first save would throw.
     */
    private lateinit var nameFromEditText: String
    /**
     * Baselines for isSomethingChanged, empty until the first ProvideUpdateCoreContentEvent, so
     * any text in the field before then counts as a change.
     */
    private var initialName = ""

    private lateinit var etDescription: EditText
    private var descriptionFromEditText = ""
    private var initialDescription = ""

    /**
     * Stays 0 when the Intent has no extras; Bundle.getLong also returns 0 for a missing key.
     */
    private var ideaId: Long = 0

    private lateinit var layCoreEditTop: LinearLayout
    private lateinit var tvAddPerspective: TextView

    /**
     * One view per provided perspective content, shared by isSomethingChanged, saveChanges and
     * onPause, which pass this same list in their events.
     */
    private var customViews = ArrayList<SetPerspectiveView>()
    /**
     * Set once the views are built; it switches onResume from the init event to the content
     * request and keeps onProvideUpdateCoreContentEvent from adding duplicate views.
     */
    private var customViewsCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_core)

        setTitleAgain()

        // GET IDEA ID FROM INTENT
        val intentExtras = intent.extras
        if (intentExtras != null) {
            ideaId = intentExtras.getLong(INTENT_KEY_IDEA_ID)
        }

        // SET VARIABLES
        thisIdea = Model.load(Idea::class.java, ideaId)

        // SET VIEWS
        setMyViews()

        // SET LISTENERS
        setMyOnClickListeners()
    }

    private fun setMyViews() {
        etName = findViewById(R.id.etUpdateCoreName)
        etDescription = findViewById(R.id.etUpdateCoreDescription)
        bUpdateCore = findViewById(R.id.bUpdateCoreSaveChanges)
        layCoreEditTop = findViewById(R.id.layCoreEditTop)
        tvAddPerspective = findViewById(R.id.tvAddPerspective)
    }

    private fun setMyOnClickListeners() {
        bUpdateCore.setOnClickListener {
            saveChanges()
        }
        tvAddPerspective.setOnClickListener {
            val i = Intent(this, CreateOwnPerspectiveActivity::class.java)
            startActivity(i)
        }
    }

    private fun setTitleAgain() {
        val actionBar = supportActionBar
        actionBar?.setTitle(
            resources.getString(R.string.title_activity_update_idea_core)
        )
    }

    ////////////////////////
    // BUTTON LISTENERS   //
    ////////////////////////

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_update_core, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                backAndCheck()
                true
            }

            R.id.action_save -> {
                saveChanges()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    //////////////////////////
    // CREATE CUSTOM VIEWS  //
    //////////////////////////

    private fun createCustomViews(updateCoreControllerContents: List<UpdateCoreController.UpdateCoreControllerContent>) {
        // INSERT BEFORE THE LAST CHILD OF THE PARENT LAYOUT
        val currentIndex = layCoreEditTop.childCount - 1
        // Clears only the list; views already added to the layout stay, so this must run once,
        // which customViewsCreated enforces.
        customViews.clear()

        // CREATE CUSTOM VIEWS AND SET DATA
        for (provided: UpdateCoreController.UpdateCoreControllerContent in updateCoreControllerContents) {
            val newSetPerspView = SetPerspectiveView(
                this,
                provided.perspectiveName,
                provided.perspectiveLabels,
                provided.providedLabelIds,
                provided.perspectiveId,
                provided.initialSelectedLabelId
            )

            // Sets the current selection, which may differ from the initialSelectedLabelId passed
            // to the constructor.
            newSetPerspView.setCheckedIndex(provided.currentlySelectedLabelIndex)

            customViews.add(newSetPerspView)
        }

        // ADD VIEWS TO PARENT LAYOUT
        for ((i, sPV: SetPerspectiveView) in customViews.withIndex()) {
            // Example: with children [A, B, C], currentIndex is 2, so new views X and Y go to
            // indexes 2 and 3, giving [A, B, X, Y, C] and keeping the last child at the bottom.
            layCoreEditTop.addView(sPV, currentIndex + i)
        }
    }

    /////////////////////
    // EDITED UPDATE   //
    /////////////////////

    private fun isSomethingChanged(): Boolean {
        // PERSPECTIVES
        for (sPV: SetPerspectiveView in customViews) {
            // Perspectives are checked first, and the first changed view returns at once, so the
            // text comparisons are skipped.
            if (sPV.isChanged()) {
                return true
            }
        }

        // DESCRIPTION
        if (etDescription.text.toString() != initialDescription) {
            return true
        }

        // NAME
        if (etName.text.toString() != initialName) {
            return true
        }

        // ELSE:
        return false
    }

    //////////////
    // ONBACK   //
    //////////////

    override fun onBackPressed() {
        // Hardware back runs the same check as the toolbar home button handled in
        // onOptionsItemSelected.
        backAndCheck()
    }

    private fun backAndCheck() {
        // IF CHANGED SOMETHING
        if (isSomethingChanged()) {
            // Asks only when isSomethingChanged reports an edit; otherwise the else branch leaves
            // straight away.
            val titleDialog = getString(R.string.updateSaveTitleDialog)
            val positiveDialog = getString(R.string.updateSavePositiveDialog)

            val wNo = getString(R.string.wNo)

            // The positive button only posts the save event and does not finish; leaving then
            // waits for UpdateCoreNextEvent.
            AlertDialog.Builder(this)
                .setTitle(titleDialog)
                .setPositiveButton(positiveDialog) { _, _ ->
                    saveChanges()
                }
                .setNegativeButton(wNo) { _, _ ->
                    // TRIGGER OverviewActivity
                    val i = Intent(this, OverviewActivity::class.java)
                    i.putExtra("ideaId", ideaId)
                    // CLEAR_TOP removes activities above an existing OverviewActivity in the task
                    // instead of stacking another copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)

                    finish()
                }
                .show()
        }
        else {
            // TRIGGER OverviewActivity
            val i = Intent(this, OverviewActivity::class.java)
            i.putExtra("ideaId", ideaId)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)

            finish()
        }
    }

    //////////////
    // SAVE     //
    //////////////

    private fun saveChanges() {
        nameFromEditText = etName.text.toString()
        descriptionFromEditText = etDescription.text.toString()

        // POSTS NOTHING WHEN THE IDEA OR ITS ID IS MISSING
        thisIdea?.id?.let {
            // Carries a snapshot of both text fields plus the changed flag, computed at post time
            // against the current baselines.
            EventBus.getDefault().post(SaveUpdateCoreEvent(
                customViews,
                it,
                nameFromEditText,
                descriptionFromEditText,
                isSomethingChanged()
            ))
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // EVENTBUS //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////
    // LIFECYCLE                  //
    ////////////////////////////////

    override fun onStart() {
        super.onStart()
        // Registered before onResume runs, so a ProvideUpdateCoreContentEvent answering the posts
        // there can reach this subscriber; unregistered in onStop.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        // The first resume posts InitUpdateCoreEvent. Later resumes, for example after returning
        // from CreateOwnPerspectiveActivity, post RequestUpdateCoreContentEvent instead.
        if (customViewsCreated) {
            // REQUEST UPDATE CORE CONTENT
            EventBus.getDefault().post(RequestUpdateCoreContentEvent())
        }
        else { // APPLY MAIN
            // USE INTENT EXTRA OR SAVED IDEA ID
            val intentExtras = intent.extras
            // With no extras nothing is posted, so the perspective views are never built and
            // customViewsCreated stays false.
            if (intentExtras != null) {
                try {
                    // Reads the id again and overwrites the value from onCreate; if this throws,
                    // ideaId keeps that earlier value.
                    ideaId = intentExtras.getLong(INTENT_KEY_IDEA_ID)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                EventBus.getDefault().post(InitUpdateCoreEvent(ideaId))
            }
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // STORE UPDATE CORE CONTENT (NOTHING WHEN THE IDEA OR ITS ID IS MISSING)
        thisIdea?.id?.let {
            // Posted on every pause with the live text and views, including the pause just before
            // finishing.
            EventBus.getDefault().post(StoreUpdateCoreContentEvent(
                customViews,
                it,
                etName.text.toString(),
                etDescription.text.toString()
            ))
        }
    }

    override fun onStop() {
        // IF FINISHING: CLEAR UPDATE CORE
        if (isFinishing) {
            // Only when finishing; a stop caused by opening another activity posts no clear event.
            EventBus.getDefault().post(UpdateCoreClearEvent())
        }

        super.onStop()
        // Runs after the clear post, so that event is still sent while registered, and no events
        // reach this activity while it is stopped.
        EventBus.getDefault().unregister(this)
    }

    ///////////////////////////////
    // EVENTBUS: RESOLVE UPDATE //
    ///////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProvideUpdateCoreContentEvent(event: ProvideUpdateCoreContentEvent) {
        // Main thread mode is needed because this handler creates and edits views.
        if (!customViewsCreated) {
            // PUT INITIAL UPDATE CORE CONTENT
            createCustomViews(event.myUpdateCoreControllerContents)
            customViewsCreated = true
        }

        // Overwrites whatever the fields hold with the provided values. The baselines set next are
        // separate from these, so a restored edit that differs from them still counts as a change.
        etName.setText(event.ideaName)
        etDescription.setText(event.ideaDescription)
        initialName = event.initialName
        initialDescription = event.initialDescription
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCoreNextEvent(event: UpdateCoreNextEvent) {
        // TRIGGER OverviewActivity
        val i = Intent(this, OverviewActivity::class.java)
        // Unlike backAndCheck, no CLEAR_TOP flag is added here.
        i.putExtra("ideaId", ideaId)
        startActivity(i)
        finish()
    }


}
