/*
 * Shows every idea as a list, with a search box, a tag picker and a control for choosing which
 * perspective sorts the list. Data moves over EventBus. onResume posts InitAllIdeasEvent, and rows
 * arrive in a ProvideAllIdeasContentEvent, which setIdeas turns into IdeaListItem rows for an
 * EasyAdapter of IdeaHolder. onPause posts the first visible row, and the content event's
 * firstVisibleItem is scrolled to when it fits the list. mArrayListIdeaListItems holds the
 * unfiltered rows that every adapter, filtered or not, is built from. Subscribers get events only
 * between onStart and onStop.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.ideas.events.AllIdeasClearEvent
import com.mimevia.tools.ideagrowr.ideas.events.EditIdeaPerspective
import com.mimevia.tools.ideagrowr.ideas.events.ExportIdeasFeedbackEvent
import com.mimevia.tools.ideagrowr.ideas.events.FilterIdeasEvent
import com.mimevia.tools.ideagrowr.ideas.events.IdeaTappedEvent
import com.mimevia.tools.ideagrowr.ideas.events.InitAllIdeasEvent
import com.mimevia.tools.ideagrowr.ideas.events.PerspectiveSelectedEvent
import com.mimevia.tools.ideagrowr.ideas.events.ProvideAllIdeasContentEvent
import com.mimevia.tools.ideagrowr.ideas.events.RequestAllIdeasContentEvent
import com.mimevia.tools.ideagrowr.ideas.events.ToAddPerspectiveEvent
import com.mimevia.tools.ideagrowr.ideas.events.ToIdeaEvent
import com.mimevia.tools.ideagrowr.importexport.DialogExport
import com.mimevia.tools.ideagrowr.importexport.IdeasPresenterHTML
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeasEvent
import com.mimevia.tools.ideagrowr.perspectives.CreateOwnPerspectiveActivity
import com.mimevia.tools.ideagrowr.perspectives.ManageOwnPerspectivesActivity
import com.mimevia.tools.ideagrowr.util.Exporter

import app.ideas.IdeaListItem
import com.mimevia.tools.ideagrowr.note.TagsAdapter

import uk.co.ribot.easyadapter.EasyAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Receives option and export choices back from DialogAllIdeasOptions and DialogExport through
 * their listener interfaces.
 */
class AllIdeasActivity : AppCompatActivity(), DialogAllIdeasOptions.AllIdeasDialogListener, DialogExport.ExportDialogListener {

    /**
     * Holds the unfiltered rows from the last setIdeas call. The search filter builds new lists
     * from it and never changes it, while buildMyListViewAndNotify wraps it directly.
     */
    private var mArrayListIdeaListItems: ArrayList<IdeaListItem> = ArrayList()

    private lateinit var bAllIdeasCloseSearch: ImageButton
    private lateinit var bAllIdeasSearch: ImageButton
    private lateinit var bAllIdeasOptions: ImageButton
    private lateinit var ibEditPerspective: ImageButton
    /**
     * Copied into every row when setIdeas runs. It is flipped by the edit button and forced off by
     * showPerspectivesDialog.
     */
    private var inPerspectiveEditMode = false

    private lateinit var etAllIdeasSearch: EditText
    private lateinit var bSortPerspectives: Button

    private lateinit var rvAllIdeaTags: RecyclerView
    private lateinit var lvList: ListView
    private lateinit var tvIdeasDownloadFeedback: TextView
    private lateinit var pbExportAllIdeas: ProgressBar
    /**
     * Assigned in onCreateOptionsMenu and read when export progress starts or ends, so the menu
     * must exist before an ExportIdeasEvent with progress 0 or 100 arrives; reading it earlier
     * would throw.
     */
    private lateinit var itemUpload: MenuItem

    /**
     * Labels of the perspectives, in the order of the content event; activePerspectiveOption
     * indexes this array.
     */
    private var perspectiveOptions: Array<String> = emptyArray()
    private var activePerspectiveOption: Int = 0
    /**
     * Decides whether hideSearch shows the edit button again.
     */
    private var activeOptionEditable = false
    private var activePerspectiveText: String = ""

    /**
     * Exports launched here run on the main thread; onDestroy cancels the scope only when the
     * activity is finishing.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Builds the text export intent inside uiScope and wraps it in a chooser titled for sending
     * all ideas.
     */
    override fun onExportSelectText() {
        uiScope.launch {
            val intent = Exporter.exportAllIdeasText(applicationContext)

            startActivity(Intent.createChooser(intent, applicationContext.getString(R.string.sendAllEmailDialogTitle)))
        }
    }

    /**
     * Same flow as the text export, but for the zip export and with a different chooser title.
     */
    override fun onExportSelectZip() {
        uiScope.launch {
            val intent = Exporter
                    .exportAllIdeas(applicationContext)

            startActivity(Intent.createChooser(intent, getString(R.string.intentTitleSendIdeaWith)))
        }
    }

    /**
     * Flips the stored flag, for example false to true, then builds a fresh adapter over the
     * current rows so the list is drawn again. apply updates the in-memory value before the
     * rebuild, while the disk write finishes later.
     */
    override fun onSetCompact() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val oldValue = sharedPrefs.getBoolean(OPTION_KEY_COMPACT, false)

        sharedPrefs.edit().putBoolean(OPTION_KEY_COMPACT, !oldValue).apply()

        buildMyListViewAndNotify()
    }

    /**
     * Same toggle as onSetCompact, for the description flag.
     */
    override fun onShowDescription() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val oldValue = sharedPrefs.getBoolean(OPTION_KEY_DESCRIPTION, false)

        sharedPrefs.edit().putBoolean(OPTION_KEY_DESCRIPTION, !oldValue).apply()

        buildMyListViewAndNotify()
    }

    override fun onDestroy() {
        // Runs on every destroy, including one caused by turning the screen.
        IdeasPresenterHTML().clearPresentationCache()
        // An export still running no longer starts its chooser from a screen the user left; a
        // turned screen still gets it.
        if (isFinishing) uiScope.cancel()
        super.onDestroy()
    }

    private fun setTitleAgain() {
        val ab = supportActionBar
        if (ab != null) {
            ab.title = resources.getString(R.string.title_activity_all_ideas)
        }
    }

    private fun hideOnCreate() {
        tvIdeasDownloadFeedback.visibility = GONE
        pbExportAllIdeas.visibility = GONE
    }

    /**
     * super finishes this screen. FLAG_ACTIVITY_CLEAR_TOP then brings an existing MainActivity
     * forward and closes anything above it in the task.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_all_ideas, menu)

        // Kept so the export progress handlers can hide the mail action while an export runs.
        itemUpload = menu.findItem(R.id.action_mail)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_newIdea -> {
                this.startActivity(Intent(this, CreateIdeaActivity::class.java))
                true
            }
            // Unlike back, this neither clears the top of the task nor finishes this screen.
            android.R.id.home -> {
                this.startActivity(Intent(this, MainActivity::class.java))
                true
            }
            R.id.action_mail -> {
                showExportDialog()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * setContentView must come before viewHandles because findViewById needs the inflated layout.
     * viewHandles must come before the listener and visibility setup, which touch the lateinit
     * views. The list stays empty until a content event arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_all_ideas)

        setTitleAgain()

        viewHandles()

        setSearchTextListening()
        hideOnCreate()

        mArrayListIdeaListItems = ArrayList()

        // getItemAtPosition reads whichever adapter is set, so during a search the position maps
        // into the filtered rows. Rows with isLabel are perspective headers and ignore taps.
        lvList.setOnItemClickListener { _, _, position, _ ->
            val value: IdeaListItem = lvList.getItemAtPosition(position) as IdeaListItem

            if (!value.isLabel) {
                EventBus.getDefault().post(IdeaTappedEvent(value.ideaId, value.labelId))
            }
        }

        setOnClickListeners()
    }

    private fun viewHandles() {
        lvList = findViewById(R.id.lvAllIdeasListView)
        rvAllIdeaTags = findViewById(R.id.rvAllIdeaTags)
        bAllIdeasSearch = findViewById(R.id.bAllIdeasSearch)
        bAllIdeasCloseSearch = findViewById(R.id.bAllIdeasCloseSearch)
        bAllIdeasOptions = findViewById(R.id.bAllIdeasOptions)
        ibEditPerspective = findViewById(R.id.ibEditPerspective)
        etAllIdeasSearch = findViewById(R.id.etAllIdeasSearch)
        bSortPerspectives = findViewById(R.id.bSortPerspectives)
        tvIdeasDownloadFeedback = findViewById(R.id.tvIdeasDownloadFeedback)
        pbExportAllIdeas = findViewById(R.id.pbExportAllIdeas)

        tvIdeasDownloadFeedback = findViewById(R.id.tvIdeasDownloadFeedback)
        // underline the download feedback text
        tvIdeasDownloadFeedback.paintFlags = tvIdeasDownloadFeedback.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun setOnClickListeners() {
        bAllIdeasSearch.setOnClickListener {
            showSearch()
        }

        bAllIdeasCloseSearch.setOnClickListener {
            hideSearch()
        }

        bAllIdeasOptions.setOnClickListener {
            showAllIdeasOptions()
        }

        // Opens the perspective chooser, which also leaves edit mode.
        bSortPerspectives.setOnClickListener {
            showPerspectivesDialog()
        }

        ibEditPerspective.setOnClickListener {
            // Rows read inPerspectiveEditMode from this flag only when setIdeas next runs, so the
            // InitAllIdeasEvent is what refreshes them.
            inPerspectiveEditMode = !inPerspectiveEditMode

            EventBus.getDefault().post(InitAllIdeasEvent(inPerspectiveEditMode))

            setLabelBasedOnPerspectiveEditMode(inPerspectiveEditMode)
        }

        // Opens the system list of downloads, where exported files are reported to be.
        tvIdeasDownloadFeedback.setOnClickListener {
            val intent =  Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)

            startActivity(intent)
        }
    }

    /**
     * In edit mode the sort button shows the edit hint and a close icon. Otherwise it shows "Sort:
     * <active perspective>" and the pencil icon.
     */
    private fun setLabelBasedOnPerspectiveEditMode(inEditMode: Boolean) {
        if (inEditMode) {
            bSortPerspectives.setText(R.string.tap_ideas_to_edit)
            ibEditPerspective.setImageResource(R.drawable.ic_close_cross)
        } else {
            setLabelForSortPerspectives()
            ibEditPerspective.setImageResource(R.drawable.ic_mode_edit_white_24dp)
        }
    }

    /**
     * Swaps the sort and edit controls for the search box. setText fires the TextWatcher, so the
     * list is filtered by filterValue at once. Callers from tag taps and FilterIdeasEvent pass
     * false so no keyboard opens.
     */
    private fun showSearch(
        showKeyboard: Boolean = true,
        filterValue: String = ""
    ) {
        etAllIdeasSearch.visibility = VISIBLE
        bSortPerspectives.visibility = GONE

        bAllIdeasCloseSearch.visibility = VISIBLE
        bAllIdeasSearch.visibility = GONE
        ibEditPerspective.visibility = GONE

        etAllIdeasSearch.setText(filterValue)

        if (showKeyboard) {
            etAllIdeasSearch.requestFocus()

            val inputMgr =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputMgr.showSoftInput(etAllIdeasSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Clearing the text fires the watcher with an empty query, which restores all rows if any
     * exist. The edit button returns only for an editable perspective.
     */
    private fun hideSearch() {
        etAllIdeasSearch.setText("")
        etAllIdeasSearch.visibility = GONE
        bSortPerspectives.visibility = VISIBLE

        bAllIdeasCloseSearch.visibility = GONE
        bAllIdeasSearch.visibility = VISIBLE
        ibEditPerspective.visibility = if (activeOptionEditable) VISIBLE else GONE
    }

    private fun showAllIdeasOptions() {
        val dialog = DialogAllIdeasOptions()

        dialog.show(supportFragmentManager, "setAllIdeasOptionsDialog")
    }

    /**
     * These bundle keys must match the ones DialogExport reads, spelled exactly as written.
     */
    private fun showExportDialog() {
        val dialog = DialogExport()

        val bundle = Bundle()

        val resources = applicationContext.resources
        bundle.putString("dialogTitle", resources.getString(R.string.titleDialogExportIdeas))
        bundle.putString("optionZip", resources.getString(R.string.optionExportZip))
        bundle.putString("OptionText", resources.getString(R.string.optionExportText))

        dialog.arguments = bundle

        dialog.show(supportFragmentManager, "showExportDialog")
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so the @Subscribe handlers below run only while the
        // screen is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()

        // Posted while still registered, since unregistering waits until onStop. It carries the
        // scroll position to restore later.
        EventBus.getDefault().post(AllIdeasClearEvent(lvList.firstVisiblePosition))
    }

    override fun onResume() {
        super.onResume()

        // Asks for fresh rows each time the screen comes to the front, carrying the current edit
        // mode.
        EventBus.getDefault().post(InitAllIdeasEvent(inPerspectiveEditMode))
    }

    /**
     * Replaces any filtered adapter with one over the full row list.
     */
    private fun buildMyListViewAndNotify() {
        val ideaAdapter = EasyAdapter(this, IdeaHolder::class.java, mArrayListIdeaListItems)
        ideaAdapter.notifyDataSetChanged()

        lvList.adapter = ideaAdapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProvideAllIdeasContentEvent(event: ProvideAllIdeasContentEvent) {
        // setIdeas runs first and reads inPerspectiveEditMode as it stands now. The perspective
        // fields below are set afterwards.
        setIdeas(event.myAllIdeasContents)

        activePerspectiveOption = event.activeOption
        activeOptionEditable = event.activeOptionEditable

        // Copies the labels into a String array so they can go into the perspective dialog's
        // bundle.
        val options = Array(event.myPerspectiveOptions.size) {""}
        perspectiveOptions = options
        event.myPerspectiveOptions.forEachIndexed { i, perspectiveOption ->
            options[i] = perspectiveOption.label
        }

        // activeOption must be a valid index; with 3 options only 0 to 2 work, and any other value
        // throws.
        activePerspectiveText = perspectiveOptions[event.activeOption]

        setLabelBasedOnPerspectiveEditMode(inPerspectiveEditMode)

        if (event.activeOptionEditable) {
            ibEditPerspective.visibility = VISIBLE
        } else {
            ibEditPerspective.visibility = GONE
        }

        // lvList.count counts the adapter set by setIdeas, which is the filtered one during a
        // search. For example, with 10 rows a saved position of 12 is skipped.
        if (lvList.count > event.firstVisibleItem) {
            lvList.setSelection(event.firstVisibleItem)
        }
    }

    /**
     * Reads activePerspectiveText, so it shows the label from the last content event.
     */
    private fun setLabelForSortPerspectives() {
        bSortPerspectives.text = "${getString(R.string.wSort)}: $activePerspectiveText"
    }

    /**
     * Leaves edit mode without posting InitAllIdeasEvent, so rows keep their old
     * inPerspectiveEditMode until setIdeas next runs.
     */
    private fun showPerspectivesDialog() {
        inPerspectiveEditMode = false
        setLabelBasedOnPerspectiveEditMode(false)

        val fm = supportFragmentManager
        val dialogOpen = DialogSelectPerspective()

        val bundle = Bundle()
        bundle.putStringArray("KEY_OPTIONS", perspectiveOptions)
        bundle.putInt("KEY_SELECTED", activePerspectiveOption)
        dialogOpen.arguments = bundle

        dialogOpen.show(fm, "selectPerspectiveDialog")
    }

    /**
     * 0 starts the bar, 100 ends it, and any other value just moves it. For example, 40 fills the
     * bar to 40 of 100.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExportIdeasEvent(event: ExportIdeasEvent) {
        when (event.progress) {
            0 -> showExportIdeasLoading()
            100 -> stopExportIdeasLoading()
            else -> updateExportIdeasLoading(event.progress)
        }
    }

    private fun showExportIdeasLoading() {
        itemUpload.isVisible = false

        pbExportAllIdeas.max = 100
        pbExportAllIdeas.progress = 0

        pbExportAllIdeas.visibility = VISIBLE
    }

    private fun updateExportIdeasLoading(progress: Int) {
        pbExportAllIdeas.progress = progress
    }

    private fun stopExportIdeasLoading() {
        itemUpload.isVisible = true
        // INVISIBLE keeps the bar's space in the layout, whereas at creation it was GONE.
        pbExportAllIdeas.visibility = INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExportIdeasFeedbackEvent(event: ExportIdeasFeedbackEvent) {
        // Stays visible once shown; tapping it opens the downloads list.
        tvIdeasDownloadFeedback.visibility = VISIBLE
        tvIdeasDownloadFeedback.text = getString(R.string.inDownloadFolder) + ": " +event.name
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToIdeaEvent(event: ToIdeaEvent) {
        val intent = Intent(this, OverviewActivity::class.java)
        // OverviewActivity receives the id and the string "True" under "fromAllIdeas", not a
        // boolean.
        intent.putExtra("ideaId", event.ideaId)
        intent.putExtra("fromAllIdeas", "True")

        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterIdeasEvent(event: FilterIdeasEvent) {
        // Opens the search without a keyboard, already filtered by the event's text.
        showSearch(false, event.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditIdeaPerspective(event: EditIdeaPerspective) {
        val dialog = DialogSelectLabel()

        val bundle = Bundle()
        // Names and ids are parallel arrays, and selectedLabelPosition indexes both.
        bundle.putStringArray("KEY_LABELS", event.labelNames)
        bundle.putLongArray("KEY_LABEL_IDS", event.labelIds)
        bundle.putInt("KEY_SELECTED_LABEL_POSITION", event.selectedLabelPosition)
        bundle.putLong("KEY_IDEA_ID", event.ideaId)
        bundle.putLong("KEY_PREVIOUS_VALUE_ID", event.previousValueId)

        dialog.arguments = bundle

        dialog.show(supportFragmentManager, "selectLabelDialog")
    }

    /**
     * Rebuilds mArrayListIdeaListItems from scratch. A starred idea gets highlight "star" and any
     * other gets "". Every row takes the current edit mode and the id of its label.
     */
    fun setIdeas(myAllIdeasContents: ArrayList<AllIdeasController.IdeaContent>) {
        mArrayListIdeaListItems.clear()

        for (contentData in myAllIdeasContents) {
            val star = if (contentData.isStarred) { "star" } else { "" }

            val item = IdeaListItem(
                ideaId =  contentData.ideaId,
                name = contentData.ideaName,
                description = contentData.ideaDescription,
                dateCreated = contentData.dateCreated.time,
                dateChanged = contentData.dateChanged.time,
                nrNotes = contentData.nrNotes,
                highlight = star,
                isLabel = contentData.isPerspectiveLabel,
                perspectiveLabel = contentData.perspectiveLabel,
                secondaryLabel = contentData.secondaryLabel,
                inPerspectiveEditMode = inPerspectiveEditMode,
                labelId = contentData.labelIdForThisIdea
            )

            mArrayListIdeaListItems.add(item)
        }

        // The tag list is rebuilt only while the search is hidden; during a search the earlier tag
        // adapter stays. It starts hidden until exactly "#" is typed.
        if (etAllIdeasSearch.visibility != VISIBLE) {
            rvAllIdeaTags.visibility = GONE
            val tags = Idea.getHashtags(myAllIdeasContents)

            val searchTagAdapter = TagsAdapter(tags) {tag ->
                this@AllIdeasActivity.window?.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

                showSearch(false, "#${tag}")
            }

            rvAllIdeaTags.adapter = searchTagAdapter
            rvAllIdeaTags.layoutManager = LinearLayoutManager(this)
        }

        buildMyListViewAndNotify()

        // During a search the new rows are filtered again by the query still in the box.
        if (etAllIdeasSearch.visibility == VISIBLE) {
            etAllIdeasSearch.setText(etAllIdeasSearch.text.toString())
            // setText moves the cursor to the start, so it is put back at the end for further
            // typing.
            etAllIdeasSearch.setSelection(etAllIdeasSearch.text.length)
        }
    }

    private fun setSearchTextListening() {
        etAllIdeasSearch.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val stringSearch = s.toString()

                // Only the exact text "#" shows the tag list; "#a" or " #" hides it.
                val isTagSearch = stringSearch.equals("#")
                if (isTagSearch) {
                    rvAllIdeaTags.visibility = VISIBLE
                } else {
                    rvAllIdeaTags.visibility = GONE
                }

                val adapterLabels = ArrayList<IdeaListItem>()

                // With no rows the current adapter is left as it is.
                if ( mArrayListIdeaListItems.size > 0) {
                    for (label in mArrayListIdeaListItems) {
                        val nameLower = label.name.lowercase()
                        val searchLower = stringSearch.lowercase()

                        // Case-insensitive substring match on name or description. For example,
                        // "Gar" matches "Garden plan". Header rows are filtered by name like any
                        // other row, and an empty query keeps every row.
                        if (nameLower.contains(searchLower)
                                || label.description.lowercase().contains(searchLower)
                                || stringSearch == "") {
                            adapterLabels.add(label)
                        }
                    }

                    // A new adapter is built on each keystroke from the unfiltered list, so
                    // deleting characters widens the result again.
                    val adapter = EasyAdapter(
                        this@AllIdeasActivity,
                        IdeaHolder::class.java,
                        adapterLabels)

                    adapter.notifyDataSetChanged()

                    lvList.adapter = adapter
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToAddPerspectiveEvent(event: ToAddPerspectiveEvent) {
        showSelectPerspectiveDialog()
    }

    private fun showSelectPerspectiveDialog() {
        // When every predefined perspective already exists, the picker is skipped and the user
        // goes straight to creating one.
        if (Perspective.hasAllPredefined(this)) {
            goToCreatePerspective()
        } else {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.add_perspective_dialog)

            val bStatus = dialog.findViewById<View>(R.id.bAddIdeaStatus) as Button
            val bCategories = dialog.findViewById<View>(R.id.bAddCategories) as Button
            val bCreateOwn = dialog.findViewById<View>(R.id.bCreateOwnPerspective) as Button
            val tvManagePerspectives = dialog.findViewById<View>(R.id.tvToManagePerspectives) as TextView

            bCreateOwn.setOnClickListener {
                startActivity(Intent(this, CreateOwnPerspectiveActivity::class.java))
                dialog.dismiss()
            }

            tvManagePerspectives.setOnClickListener {
                startActivity(Intent(this, ManageOwnPerspectivesActivity::class.java))
                dialog.dismiss()
            }

            // Creates the STATUS perspective, asks for fresh content and selects the perspective
            // just created. The categories button does the same for CATEGORIES, only it dismisses
            // the dialog before posting.
            bStatus.setOnClickListener {
                Toast.makeText(this, R.string.toast_tap_edit_status, Toast.LENGTH_LONG).show()

                Perspective.createPredefined(
                        this,
                        Perspective.PredefinedPerspective.STATUS
                    )
                EventBus.getDefault().post(RequestAllIdeasContentEvent())
                EventBus.getDefault().post(PerspectiveSelectedEvent(AllIdeasController.JUST_CREATED))

                dialog.dismiss()
            }

            bCategories.setOnClickListener {
                Toast.makeText(this, R.string.toast_tap_edit_categories, Toast.LENGTH_LONG).show()

                Perspective.createPredefined(
                        this,
                        Perspective.PredefinedPerspective.CATEGORIES
                    )
                dialog.dismiss()

                EventBus.getDefault().post(RequestAllIdeasContentEvent())
                EventBus.getDefault().post(PerspectiveSelectedEvent(AllIdeasController.JUST_CREATED))
            }

            dialog.show()
        }
    }

    /**
     * Passes SetMode.CREATE under "MODE_SET_LABEL", whereas the dialog's create button at 576
     * starts the same activity without this extra.
     */
    private fun goToCreatePerspective() {
        val intent = Intent(this, CreateOwnPerspectiveActivity::class.java)
        intent.putExtra("MODE_SET_LABEL", CreateOwnPerspectiveActivity.SetMode.CREATE)

        startActivity(intent)
    }
    companion object {
        /**
         * Keys in the default SharedPreferences, toggled by onSetCompact and onShowDescription.
         */
        const val OPTION_KEY_COMPACT = "compact"
        const val OPTION_KEY_DESCRIPTION = "description"

        const val TAG: String = "AllIdeasActivity"
    }
}
