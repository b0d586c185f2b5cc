/*
 * Lists the question sets not provided by the app under a header row and opens
 * CreateOwnSetActivity for them. A tap on a set opens it in EDIT mode with its id, while the menu
 * action and the button open it in CREATE mode. onCreate finds the views, and the list with its
 * click handler is set up in onResume.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Qset

class ManageOwnSetsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the set id, which is passed as an Int.
         */
        const val QSET_ID_LABEL = "QsetId"
    }

    // in the menu: create new question set:
    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.menu_manage_own_sets, menu)
        return true
    }

    // when an item from the menu is selected:
    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        if (item.itemId == R.id.action_create_set) {
            goToCreateSet()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // views:
    private lateinit var mListView: ListView
    private lateinit var bTempToCreateSet: Button

    /**
     * Shared by the menu action and the button; the mode goes under the extra key modeSet.
     */
    private fun goToCreateSet() {
        val i = Intent(this, CreateOwnSetActivity::class.java)
        i.putExtra("modeSet", CreateOwnSetActivity.SetMode.CREATE)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_own_sets)

        // Inflated without a parent and added to the list before onResume sets the adapter.
        val mHeaderView = layoutInflater.inflate(R.layout.manage_own_sets_header, null)

        mListView = findViewById(R.id.lvManageOwnSets)
        mListView.addHeaderView(mHeaderView)

        bTempToCreateSet = findViewById(R.id.bManageSetsCreateSet)
    }

    override fun onResume() {
        super.onResume()

        // The list is rebuilt on every resume, so sets added or renamed in CreateOwnSetActivity
        // show on return. It lists the sets not provided by the app, ordered by name.
        val userQsets = Qset.getAllByName().filter { it.providedByApp == false }
        val values = ArrayList<String?>()
        for (qSet: Qset? in userQsets) {
            values.add(qSet?.name)
        }
        val adapter : ArrayAdapter<String?> =
                ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        values
                )
        mListView.adapter = adapter
        mListView.setOnItemClickListener { parent, view, position, id ->
            // position 0 is the header view
            if (position == 0) return@setOnItemClickListener
            // Subtracting one maps list positions to userQsets, so position 1 is the first set.
            val clickedQSetId = userQsets[position - 1].id
            val i = Intent(this@ManageOwnSetsActivity, CreateOwnSetActivity::class.java)
            i.putExtra("modeSet", CreateOwnSetActivity.SetMode.EDIT)
            // The id is narrowed from Long to Int, so the receiving activity has to read it as an
            // Int.
            i.putExtra(QSET_ID_LABEL, clickedQSetId.toInt())
            startActivity(i)
        }
        bTempToCreateSet.setOnClickListener { goToCreateSet() }
    }
}
