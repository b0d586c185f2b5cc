/*
 * Shows the standalone answers of one idea as a sortable, searchable list of notes. Each onResume
 * loads the idea whose id comes in the intent extra "ideaId", rebuilds mArrayListNoteListItems
 * from its answers and sorts it by the key saved under "sortNotesBy". Every sort method saves its
 * key, moves the spinner to the matching position and binds a fresh EasyAdapter of NoteHolder
 * rows. A text watcher on the search field filters that same list and wraps matches in <b> tags,
 * while tag chips and FilterNotesEvent open the search with preset text. EventBus delivery is only
 * active between onStart and onStop.
 */
package com.mimevia.tools.ideagrowr.notes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.notes.events.FilterNotesEvent
import com.mimevia.tools.ideagrowr.notes.events.IdeaLinkEvent
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.note.TagsAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.ribot.easyadapter.EasyAdapter

/**
 * This displays all the notes written for an idea.
 * At the top you can choose the sort method.
 * Create a new note from the menu.
 **/
@Suppress("DEPRECATION")
class AllNotesActivity : AppCompatActivity(), DialogAllNotesOptions.AllNotesDialogListener {

    /**
     * Read from the "ideaId" extra on each onResume. It is also passed to every NoteListItem and
     * to the new-note and home intents.
     */
    private var ideaId = -1L //the idea the user clicked on to enter mAllNotesActivity
    /**
     * Copy of ideaId that back navigation sends to OverviewActivity; set alongside ideaId in
     * getIdeaFromIntent and again in onResume.
     */
    private var givenIdeaId = -1L
    // listview and buttons
    private lateinit var bAllNotesOptions: ImageButton
    private lateinit var bAllNotesSearch: ImageButton
    private lateinit var bAllNotesCloseSearch: ImageButton
    /**
     * Holds the sort label and spinner; loadItems hides it when the idea has fewer than two
     * answers, since ordering then changes nothing.
     */
    private lateinit var rSortBar: RelativeLayout
    private lateinit var tSort: TextView
    private lateinit var spSortNotesOptions: Spinner
    private lateinit var etAllNotesSearch: EditText
    private lateinit var lvList: ListView
    private lateinit var tvAllIdeasNoNotes: TextView
    /**
     * Hashtag chips; built only while the search is closed and shown only while the search text is
     * exactly "#".
     */
    private lateinit var rvAllTags: RecyclerView
    private var thisIdea: Idea? = null
    /**
     * Full, sorted list of the idea's notes. Sorts reorder it in place, the search watcher reads
     * it to build a filtered copy, and loadAndShowAllNotes replaces it with a new instance on
     * every reload.
     */
    private var mArrayListNoteListItems: ArrayList<NoteListItem> = ArrayList()

    private fun setOnClickListeners() {
        // bAllNotesSearch
        bAllNotesSearch.setOnClickListener { showSearch() }
        // bAllNotesCloseSearch
        bAllNotesCloseSearch.setOnClickListener { hideSearch() }
        // bAllNotesOptions
        bAllNotesOptions.setOnClickListener { showListOptions() }
    }

    private fun showListOptions() {
        // The dialog reports back through this activity's AllNotesDialogListener callbacks,
        // onSetCompact and onSetImageSize.
        val optionsDialog = DialogAllNotesOptions()
        optionsDialog.show(supportFragmentManager, "setAllNotesOptionsDialog")
    }

    /**
     * Swaps the sort controls for the search field. Setting the text fires the search watcher, so
     * the list is filtered at once; callers that prefill text (tag chips, FilterNotesEvent) pass
     * autoShowKeyboard false to keep the keyboard closed.
     */
    private fun showSearch(autoShowKeyboard: Boolean = true, plainText: String? = "") {
        etAllNotesSearch.visibility = RelativeLayout.VISIBLE
        tSort.visibility = RelativeLayout.GONE
        spSortNotesOptions.visibility = RelativeLayout.GONE
        bAllNotesCloseSearch.visibility = ImageButton.VISIBLE
        bAllNotesSearch.visibility = ImageButton.GONE
        etAllNotesSearch.setText(plainText)
        if (autoShowKeyboard) {
            etAllNotesSearch.requestFocus()
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etAllNotesSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideSearch() {
        // Clearing the text runs the watcher with an empty query, which matches every note and
        // resets all bold markup, so the full sorted list returns.
        etAllNotesSearch.setText("")
        etAllNotesSearch.visibility = RelativeLayout.GONE
        tSort.visibility = RelativeLayout.VISIBLE
        spSortNotesOptions.visibility = RelativeLayout.VISIBLE
        bAllNotesCloseSearch.visibility = ImageButton.GONE
        bAllNotesSearch.visibility = ImageButton.VISIBLE
    }

    private fun loadAndShowAllNotes(idea: Idea) {
        // Tags are rebuilt only while the search is closed, so a reload with an open search keeps
        // the current chips.
        if (etAllNotesSearch.visibility != EditText.VISIBLE) {
            rvAllTags.visibility = RecyclerView.GONE
            val tags = Answer.getHashtags(ideaId)
            if (tags != null) {
                val stringTagAdapter =
                    TagsAdapter(
                        tags
                    ) { tag ->
                        window?.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        )
                        showSearch(false, "#$tag")
                    }
                rvAllTags.adapter = stringTagAdapter
                rvAllTags.layoutManager = LinearLayoutManager(this)
            }
        }

        // A new list object rather than clear(), so an adapter still bound to the previous list is
        // not emptied under it.
        mArrayListNoteListItems = ArrayList()
        loadItems(idea)

        if (mArrayListNoteListItems.isEmpty()) {
            lvList.visibility = ListView.GONE
            tvAllIdeasNoNotes.visibility = TextView.VISIBLE
        } else {
            tvAllIdeasNoNotes.visibility = TextView.GONE
            //sort list by preference
            val sortWith = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("sortNotesBy", SORT_DATE_CREATED_NEW)
            // Each branch sorts in place, saves the key and binds a new adapter; this path has no
            // separate adapter build.
            when (sortWith) {
                SORT_DATE_CREATED_NEW -> sortByDateCreated(SORT_DATE_CREATED_NEW)
                SORT_DATE_CREATED_OLD -> sortByDateCreated(SORT_DATE_CREATED_OLD)
                SORT_DATE_CHANGED_NEW -> sortByDateChanged(SORT_DATE_CHANGED_NEW)
                SORT_DATE_CHANGED_OLD -> sortByDateChanged(SORT_DATE_CHANGED_OLD)
                SORT_SIZE_LARGE -> sortBySize(SORT_SIZE_LARGE)
                SORT_SIZE_SMALL -> sortBySize(SORT_SIZE_SMALL)
                SORT_PICTURE -> sortByPicture(SORT_PICTURE)
                SORT_SOUND -> sortBySound(SORT_SOUND)
                SORT_STARRED -> sortByStarred(SORT_STARRED)
            }

            lvList.visibility = ListView.VISIBLE
            // An open search filters the reloaded list again.
            if (etAllNotesSearch.visibility == EditText.VISIBLE) {
                // Setting the same text reruns the watcher against the freshly loaded list;
                // setText puts the cursor at the start, so it is moved back to the end.
                etAllNotesSearch.setText(etAllNotesSearch.text.toString())
                etAllNotesSearch.setSelection(etAllNotesSearch.text.length)
            }
        }
    }

    /** navigation **/
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // super.onBackPressed finishes this activity first; the code below then starts the screen
        // to return to. With no extras only the default back happens.
        super.onBackPressed()
        val bundle = intent.extras
            if (bundle != null) {
                // Any non-null "fromMain" extra, whatever its value, means the list was opened
                // from the main screen.
                val backOneMoreActivity: String? = bundle.getString("fromMain")
                if (backOneMoreActivity != null) {
                    //first comes from start main
                    goBackToMain()
                } else {
                    /** go back to details **/
                    val goDetails = Intent(this, OverviewActivity::class.java)
                    goDetails.putExtra("ideaId", givenIdeaId)
                    // CLEAR_TOP removes the activities above an existing OverviewActivity in the
                    // task instead of stacking another copy on top.
                    goDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(goDetails)
                    finish()
                }
            }
    }

    /** CRUD events **/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_notes)
        setTitleAgain()
        viewHandles()
        // Position 0 until onResume applies the saved sort key.
        setSpinnerSelection(SORT_DATE_CREATED_NEW)
        setSearchTextListening()
        setOnClickListeners()
        // The spinner listener is attached last, after the initial selection is set.
        setOnItemSelectListeners()
    }

    private fun setSearchTextListening() {
        etAllNotesSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            @Suppress("DEPRECATION")
            override fun onTextChanged(searchField: CharSequence, start: Int, before: Int, count: Int) {
                val searchText = searchField.toString()
                // if tag is first letter show hashtags, else don't show
                if (searchText == "#") {
                    rvAllTags.visibility = RecyclerView.VISIBLE
                } else {
                    rvAllTags.visibility = RecyclerView.GONE
                }
                val hits = ArrayList<NoteListItem>()
                val searchList = mArrayListNoteListItems
                // With no loaded notes nothing is rebound, so the list view keeps whatever adapter
                // it has.
                if (searchList.isNotEmpty()) {
                    for (item in searchList) {
                        // Case-insensitive substring match; an empty query is contained in every
                        // text, so it returns all notes in their current sort order.
                        if (item.text.lowercase()
                                .contains(searchText.lowercase())
                        ) {
                            hits.add(item) //add to new list
                        }
                    }
                    //bold string: <b>text</b>, none once the search is cleared
                    searchList.forEach { it.renderedText = it.text }
                    if (searchText.isNotBlank()) {
                        for (item in searchList) {
                            // Regex.escape makes characters like '.' or '(' match literally, and
                            // it.value keeps the note's own casing: text "Buy Milk" with query
                            // "mi" becomes "Buy <b>Mi</b>lk". Every note is marked, not only the
                            // hits.
                            item.renderedText = item.text.replace(
                                Regex(Regex.escape(searchText), RegexOption.IGNORE_CASE)) { "<b>${it.value}</b>" }
                        }
                    }
                    //set list adapter with the hits
                    val adapter = EasyAdapter(
                        this@AllNotesActivity,
                        NoteHolder::class.java,
                        hits
                    )
                    adapter.notifyDataSetChanged()
                    lvList.adapter = adapter
                }

            }
        })
    }

    private fun setOnItemSelectListeners() {
        spSortNotesOptions.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>,
                                        view: View?, position: Int, id: Long) {
                // Positions must follow the same order as setSpinnerSelection (6 starred, 7
                // picture, 8 sound) and the spinner's entries; a mismatch would store one key and
                // show another.
                val selected = adapterView.selectedItemPosition
                when (selected) {
                    0 -> { sortByDateCreated(SORT_DATE_CREATED_NEW) }
                    1 -> { sortByDateCreated(SORT_DATE_CREATED_OLD) }
                    2 -> { sortByDateChanged(SORT_DATE_CHANGED_NEW) }
                    3 -> { sortByDateChanged(SORT_DATE_CHANGED_OLD) }
                    4 -> { sortBySize(SORT_SIZE_LARGE) }
                    5 -> { sortBySize(SORT_SIZE_SMALL) }
                    6 -> { sortByStarred(SORT_STARRED) }
                    7 -> { sortByPicture(SORT_PICTURE) }
                    8 -> { sortBySound(SORT_SOUND) }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
    }

    // Menu icons are inflated just as they were with actionbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_all_notes, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            android.R.id.home -> {
                /** go back to details **/
                val goDetails = Intent(this, OverviewActivity::class.java)
                // Uses ideaId, whereas back navigation uses givenIdeaId; both are set from the
                // same extra.
                goDetails.putExtra("ideaId", ideaId)
                goDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(goDetails)
                finish()
                true
            }
            R.id.action_newNote -> {
                // This activity stays in the stack, so returning from the editor runs onResume and
                // reloads the notes.
                val goNote = Intent(this, CreateNoteActivity::class.java)
                goNote.putExtra("type", "writeForIdea")
                goNote.putExtra("ideaId", ideaId)
                startActivity(goNote)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        // Language is applied before any string resource is read for the title or toasts.
        MyMethods.setCorrectLanguage(this)
        // Reads the extra again on every resume, so the list is reloaded after returning from
        // another screen.
        val idea = getIdeaFromIntent()
        //check idea is found
        if (idea == null) {
            noIdeaReturnToMain()
        } else {
            // An idea with id 0 is sent back to main just like a missing one.
            if (idea.id != 0L) {
                val currentIdeaName = idea.name
                if (currentIdeaName != null) {
                    givenIdeaId = ideaId
                    supportActionBar?.title = "${getString(R.string.wNotes)}: $currentIdeaName"
                    loadAndShowAllNotes(idea)
                } else {
                    // This path starts the main screen with a toast extra and finishes this
                    // activity.
                    val goMain = Intent(this, MainActivity::class.java)
                    goMain.putExtra("toast", getString(R.string.toastNoIdeaFound))
                    startActivity(goMain)
                    finish()
                }
            } else {
                noIdeaReturnToMain()
            }
        }
        // Called last, after the list has been rebuilt or the activity has been finished.
        super.onResume()
    }

    private fun buildMyListViewAndNotify() {
        // A new adapter each time rather than notifying the old one, so every row is rebound from
        // the current list.
        val adapter: BaseAdapter = EasyAdapter(
            this@AllNotesActivity,
            NoteHolder::class.java,
            mArrayListNoteListItems)
        adapter.notifyDataSetChanged()
        lvList.adapter = adapter
    }

    // list options
    override fun onSetCompact() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val compact = prefs.getBoolean(OPTION_KEY_NOTE_COMPACT, false)
        // Flips the stored flag: false or unset becomes true, true becomes false; then the rows
        // are rebuilt.
        prefs.edit().putBoolean(OPTION_KEY_NOTE_COMPACT, !compact).apply()
        buildMyListViewAndNotify()
    }
    override fun onSetImageSize() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val useSmallSize = prefs.getBoolean(OPTION_KEY_PICTURE_SIZE_SMALL, false)
        // Same toggle for the picture size flag.
        prefs.edit().putBoolean(OPTION_KEY_PICTURE_SIZE_SMALL, !useSmallSize).apply()
        buildMyListViewAndNotify()
    }

    private fun sortByDateChanged(sortBy: String) {
        setSpinnerSelection(sortBy)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        // Sorts ascending and reverses for the "new" key: changed times 5, 2, 9 become 2, 5, 9,
        // then 9, 5, 2 newest first. Notes with equal times also end up in reversed order.
        listToSort.sortWith(
            compareBy { it.dateChanged }
        )
        if (sortBy == SORT_DATE_CHANGED_NEW) {
            listToSort.reverse()
        }
        buildMyListViewAndNotify()
    }

    private fun sortByDateCreated(sortBy: String) {
        setSpinnerSelection(sortBy)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        // Same ascending-then-reverse scheme on the creation time.
        listToSort.sortWith(
            compareBy { it.dateCreated }
        )
        if (sortBy == SORT_DATE_CREATED_NEW) {
            listToSort.reverse()
        }
        buildMyListViewAndNotify()
    }
    private fun sortByPicture(sortBy: String) {
        // The spinner always shows Picture here, while the key passed in is what gets saved.
        setSpinnerSelection(SORT_PICTURE)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        listToSort.sortWith(
            compareBy {
                val type = it.type
                if (type == "picture") {
                    "a"
                } else if (type == "picture audio") {
                    "b"
                } else if (type == "audio") {
                    "c"
                } else {
                    "z"
                }
            }
        )
        buildMyListViewAndNotify()
    }
    private fun sortBySound(sortBy: String) {
        setSpinnerSelection(SORT_SOUND)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        listToSort.sortWith(
            compareBy {
                val type = it.type
                if (type == "audio") {
                    "a"
                } else if (type == "picture audio") {
                    "b"
                } else if (type == "picture") {
                    "c"
                } else {
                    "z"
                }
            }
        )
        buildMyListViewAndNotify()
    }
    private fun sortByStarred(sortBy: String) {
        setSpinnerSelection(SORT_STARRED)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        listToSort.sortWith(
            compareBy { it.highlight }
        )
        // Reversing the ascending highlight order puts the greatest highlight values first.
        listToSort.reverse()
        buildMyListViewAndNotify()
    }
    private fun sortBySize(sortBy: String) {
        /** here only size large or size smallest **/
        val setAtStartPosition = if (sortBy == SORT_SIZE_LARGE) {
            SORT_SIZE_LARGE
        } else {
            SORT_SIZE_SMALL
        }
        setSpinnerSelection(setAtStartPosition)
        saveSortValueInPreferences(sortBy)
        val listToSort = mArrayListNoteListItems
        // Ordered by character count of the raw text: lengths 3, 10, 7 become 3, 7, 10, and Size
        // large reverses that to 10, 7, 3.
        listToSort.sortWith(
            compareBy { it.text.length }
        )
        if (sortBy == SORT_SIZE_LARGE) {
            listToSort.reverse()
        }
        buildMyListViewAndNotify()
    }

    /** helpers **/
    private fun viewHandles() {
        // Must run before any method touches the lateinit views, which is why onCreate calls it
        // before the listeners are set.
        tvAllIdeasNoNotes = findViewById(R.id.tvAllIdeasNoNotes)
        rvAllTags = findViewById(R.id.rvAllTags)
        tSort = findViewById(R.id.tSort)
        lvList = findViewById(R.id.lvAllNotesListView)
        spSortNotesOptions = findViewById(R.id.spSortNotesOptions)
        rSortBar = findViewById(R.id.rSortBar)
        bAllNotesSearch = findViewById(R.id.bAllNotesSearch)
        bAllNotesCloseSearch = findViewById(R.id.bAllNotesCloseSearch)
        bAllNotesOptions = findViewById(R.id.bAllNotesOptions)
        etAllNotesSearch = findViewById(R.id.etAllNotesSearch)
    }

    private fun noIdeaReturnToMain() {
        // if idea wasn't found or doesn't exist anymore
        Toast.makeText(this, getString(R.string.toastNoIdeaFound), Toast.LENGTH_SHORT).show()
        val goHome = Intent(this, MainActivity::class.java)
        startActivity(goHome)
        finish()
    }

    private fun getIdeaFromIntent(): Idea? {
        /** check intents and find idea **/
        val bundle = intent.extras
        var idea: Idea? = null
        if (bundle != null) {
            // Bundle.getLong yields 0 when the key is missing.
            ideaId = bundle.getLong("ideaId")
            givenIdeaId = ideaId
            // ActiveAndroid lookup by primary key; the result is kept in thisIdea as well as
            // returned.
            idea = Model.load(Idea::class.java, ideaId)
            thisIdea = idea
        }
        // Null when the intent carries no extras at all, which sends the user back to main.
        return idea
    }

    /**
     * The parameter shadows the thisIdea field. A null idea or a null answer list sends the user
     * to the main screen instead.
     */
    fun loadItems(thisIdea: Idea?) {
        val answers = thisIdea?.standaloneAnswers
        if (answers != null) {
            // isReferenceBuildedForIdeaNavigation
            var ideaReferences = emptyList<Pair<Long, String>>()
            if (answers.isNotEmpty()) {
                // Every idea's id with its name lower-cased and spaces removed, e.g. "My Idea"
                // becomes "myidea"; the same list is given to each note. All ideas are only
                // queried when there is at least one answer.
                ideaReferences = Idea.getAllIdeas().map {
                    Pair(
                        it.id,
                        it.name.lowercase()
                            .replace(" ", "")
                    )
                }
            }
            // Zero or one answer hides the sort bar.
            if (answers.size < 2) { rSortBar.visibility = RelativeLayout.GONE }
            else { rSortBar.visibility = RelativeLayout.VISIBLE }

            // Cleared even though the caller just made a new list, so direct calls also start
            // empty.
            mArrayListNoteListItems.clear()
            // The loop runs in one transaction; setTransactionSuccessful is only reached if every
            // item was built, and endTransaction in finally closes it even when an item throws,
            // for example on a null answer id.
            ActiveAndroid.beginTransaction()
            try {
                for (answer in answers) {
                    // Media fields hold the path resolved by FileUtils, or an empty string when
                    // the answer has no such file; the idea id passed is the ideaId field, not the
                    // given idea's id.
                    mArrayListNoteListItems.add(
                        NoteListItem(
                            answer.id!!,
                            ideaId,
                            answer.text,
                            answer.text,
                            answer.dateChanged.time,
                            answer.dateCreated.time,
                            answer.highlight,
                            answer.type,
                            if (answer.filename == null) "" else FileUtils.getCurrentMediaFilePath(answer.filename!!),
                            if (answer.pictureFilename == null) "" else FileUtils.getCurrentMediaFilePath(answer.pictureFilename!!),
                            ideaReferences
                        )
                    )
                }
                ActiveAndroid.setTransactionSuccessful()
            } finally {
                ActiveAndroid.endTransaction()
            }
        } else {
            goBackToMain()
        }
    }

    private fun goBackToMain() {
        val goHome = Intent(this, MainActivity::class.java)
        // CLEAR_TOP drops the activities above an existing MainActivity in the task.
        goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(goHome)
        finish()
    }

    private fun setTitleAgain() {
        supportActionBar?.title = resources.getString(R.string.title_activity_all_notes)
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the views can be changed directly; events
     * arrive only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterNotesEvent(event: FilterNotesEvent) {
        showSearch(false, event.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onIdeaLinkEvent(event: IdeaLinkEvent) {
        // Opens the linked idea on top of this list without finishing it.
        val goDetails = Intent(this, OverviewActivity::class.java)
        goDetails.putExtra("ideaId", event.ideaId)
        startActivity(goDetails)
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop so events are not delivered to a stopped screen.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The sort strings are stored as preference values under "sortNotesBy"; editing their text
     * makes previously saved values match no branch.
     */
    companion object {
        private const val SORT_DATE_CREATED_NEW: String = "Date created new"
        private const val SORT_DATE_CREATED_OLD: String = "Date created old"
        private const val SORT_DATE_CHANGED_NEW: String = "Date changed new"
        private const val SORT_DATE_CHANGED_OLD: String = "Date changed old"
        private const val SORT_SIZE_LARGE: String = "Size large"
        private const val SORT_SIZE_SMALL: String = "Size small"
        private const val SORT_STARRED: String = "Starred"
        private const val SORT_PICTURE: String = "Picture"
        private const val SORT_SOUND: String = "Sound"
        /**
         * Boolean preference keys toggled by onSetCompact and onSetImageSize; not private, so code
         * outside this class can read them.
         */
        const val OPTION_KEY_NOTE_COMPACT = "compactNote"
        const val OPTION_KEY_PICTURE_SIZE_SMALL = "pictureSize"
    }

    private fun saveSortValueInPreferences(sortBy: String) {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The key read back by loadAndShowAllNotes on the next reload.
        prefs.edit().putString("sortNotesBy", sortBy).apply()
    }

    private fun setSpinnerSelection(sortMethod: String) {
        // Unknown keys leave the spinner where it is.
        when (sortMethod) {
            SORT_DATE_CREATED_NEW -> spSortNotesOptions.setSelection(0)
            SORT_DATE_CREATED_OLD -> spSortNotesOptions.setSelection(1)
            SORT_DATE_CHANGED_NEW -> spSortNotesOptions.setSelection(2)
            SORT_DATE_CHANGED_OLD -> spSortNotesOptions.setSelection(3)
            SORT_SIZE_LARGE -> spSortNotesOptions.setSelection(4)
            SORT_SIZE_SMALL -> spSortNotesOptions.setSelection(5)
            SORT_STARRED -> spSortNotesOptions.setSelection(6)
            SORT_PICTURE -> spSortNotesOptions.setSelection(7)
            SORT_SOUND -> spSortNotesOptions.setSelection(8)
        }
    }
}
