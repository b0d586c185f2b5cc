package com.mimevia.tools.ideagrowr.perspectives

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.ideas.DialogAddSettingsPerspective
import com.mimevia.tools.ideagrowr.perspectives.events.ReloadPerspectivesEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Manage existing perspectives. */
class ManageOwnPerspectivesActivity : AppCompatActivity() {

    private lateinit var mListView: ListView
    private lateinit var bManagePerspectivesCreateNew: Button

    /** Take the user to [CreateOwnPerspectiveActivity] to create a new perspective. */
    private fun goToCreatePerspective() {
        val intent = Intent(this, CreateOwnPerspectiveActivity::class.java)
        // The create and edit screens share one activity; this extra tells it which mode to open
        // in.
        intent.putExtra("MODE_SET_LABEL", CreateOwnPerspectiveActivity.SetMode.CREATE)
        startActivity(intent)
    }

    /** Load and present the perspectives. Uses a click listener to go to [CreateOwnPerspectiveActivity] to edit the
     * selected perspective. */
    private fun loadPerspectives(): List<Perspective> {
        // Reloads the list and reinstalls the click listener, so the listener always indexes the
        // current list.
        val perspectives = Perspective.loadAll()
        val perspectiveNames = ArrayList(perspectives.map { it?.name })

        // Map the results to the listview
        val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, perspectiveNames)
        mListView.adapter = adapter

        // Set the click to edit perspective
        mListView.setOnItemClickListener { parent, view, position, id ->
            // Do not allow selection of the header
            if (position != 0) {
                // Position 0 is the header added in onCreate, so list positions are shifted by
                // one. Tapping position 1 opens the first perspective.
                val idThisPerspective = perspectives[position - 1].id

                val intent = Intent(this, CreateOwnPerspectiveActivity::class.java)
                intent.putExtra("MODE_SET_LABEL", CreateOwnPerspectiveActivity.SetMode.EDIT)
                intent.putExtra(PERSPECTIVE_ID_LABEL, idThisPerspective)
                startActivity(intent)
            }
        }

        return perspectives
    }

    /** Show add settings perspective dialog or if all settings perspectives are already added,
     * go to create perspective. */
    private fun showAddSettingsPerspectiveDialog() {
        // When every predefined perspective is already added, the dialog would offer nothing, so
        // this goes straight to creating one.
        if (Perspective.hasAllPredefined(applicationContext)) {
            goToCreatePerspective()
            return
        }

        val newFragment = DialogAddSettingsPerspective()
        newFragment.show(supportFragmentManager, "dialogAddSettingsPerspective")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_own_perspectives)

        // First create the header and add it to the listview
        val header = this.layoutInflater.inflate(R.layout.manage_own_perspectives_header, null)
        mListView = findViewById(R.id.lvManageOwnPerspectives)
        // The header is added here, before onResume sets the adapter, so it is always position 0.
        mListView.addHeaderView(header)

        bManagePerspectivesCreateNew = findViewById(R.id.bManagePerspectivesCreateNew)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_manage_own_perspectives, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_create_perspective -> showAddSettingsPerspectiveDialog()
            else -> return super.onOptionsItemSelected(item)
        }

        // The menu event is consumed only for this item; other items go to the superclass.
        return true
    }

    override fun onResume() {
        super.onResume()

        // Load existing perspectives the moment this starts
        loadPerspectives()

        // Set the button to go to create new perspectives
        bManagePerspectivesCreateNew.setOnClickListener {
            showAddSettingsPerspectiveDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        // Reload events arrive only between onStart and onStop; changes made while stopped are
        // picked up in onResume.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because the handler replaces the list adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadPerspectives(event: ReloadPerspectivesEvent?) {
        loadPerspectives()
    }

    companion object {
        const val PERSPECTIVE_ID_LABEL = "PERSPECTIVE_ID_LABEL"
    }
}
