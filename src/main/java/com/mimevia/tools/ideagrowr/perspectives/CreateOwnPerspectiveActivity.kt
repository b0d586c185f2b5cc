/*
 * Lets the user create a new perspective or edit a stored one, with a name, a default checkbox and
 * a list of labels shown in a ListView through an EasyAdapter. onCreate reads the mode and, in
 * edit mode, the stored Perspective from the intent extras. It then fills the label list either
 * from saved instance state or from the stored labels, binds the views and fills them. Label
 * additions and edits arrive from DialogSetLabel through onDialogPositiveClick, and removed stored
 * labels are collected in a separate list. Saving writes the perspective and its labels with
 * ActiveAndroid, in edit mode inside one transaction, and the delete dialog's callback removes the
 * idea values, the labels and the perspective.
 */
package com.mimevia.tools.ideagrowr.perspectives

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import com.mimevia.tools.ideagrowr.questionsets.CreateLabelHolder
import com.mimevia.tools.ideagrowr.questionsets.CreateLabelListItem
import uk.co.ribot.easyadapter.EasyAdapter

/**
 * Implements both dialog listener interfaces; their callbacks onDialogPositiveClick and
 * onDeleteDialogPositiveClick carry out label changes and perspective deletion here.
 */
class CreateOwnPerspectiveActivity : AppCompatActivity(),
    DialogSetLabel.SetLabelnDialogListener,
    DialogAskDeletePerspective.DeleteSetDialogListener {

    companion object {
        /**
         * Extras key under which a caller passes a SetMode; getMode reads it, and an intent
         * without extras counts as CREATE.
         */
        const val MODE_SET_LABEL = "MODE_SET_LABEL"
        private const val PERSPECTIVE_IS_DEFAULT_KEY = "PERSPECTIVE_IS_DEFAULT_KEY"
        private const val STRING_PERSPECTIVE_NAME_KEY = "STRING_PERSPECTIVE_NAME_KEY"
        private const val ARRAY_LABEL_ITEMS_STATE_KEY = "ARRAY_LABEL_ITEMS_STATE_KEY"
        private const val ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY = "ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY"
        private const val SET_NEW_PERSPECTIVE_DIALOG_TAG = "SET_NEW_PERSPECTIVE_DIALOG_TAG"
        private const val SET_EDIT_PERSPECTIVE_DIALOG_TAG = "SET_EDIT_PERSPECTIVE_DIALOG_TAG"
        private const val DELETE_PERSPECTIVE_DIALOG_TAG = "DELETE_PERSPECTIVE_DIALOG_TAG"
    }

    enum class SetMode {
        CREATE, EDIT
    }

    /**
     * Becomes null when extras exist but hold no mode under MODE_SET_LABEL; every when over it
     * then takes its empty null branch, so nothing is saved.
     */
    var setMode: SetMode? = SetMode.CREATE
        private set
    private var thisPerspective: Perspective? = null
    /**
     * Counter for ids of labels added in this session; it counts down from -1, so new labels get
     * negative ids, which removeLabel and save treat as not yet stored, unlike ids >= 0.
     */
    private var newLabelIds: Int = -1

    private var labelItems: ArrayList<CreateLabelListItem>? = null
    private var loadedLabels: List<PerspectiveLabel>? = null
    /**
     * Stored labels the user removed from the list; in EDIT mode save deletes them together with
     * their idea values.
     */
    private var removedLabelsList: ArrayList<CreateLabelListItem>? = null
    private var myEasyAdapter: EasyAdapter<CreateLabelListItem>? = null

    private lateinit var mListView: ListView

    private lateinit var bCreateOwnPerspectiveSave: Button
    private lateinit var tvCreateOwnPerspectiveAddLabel: TextView
    private lateinit var etCreateOwnPerspectiveName: EditText
    private lateinit var cbCreateOwnPerspectiveDefault: CheckBox
    private lateinit var tvEditPerspectiveExplainConsequences: TextView

    /**
     * Mode and perspective are read first because building the list and filling the fields depend
     * on them. setViewFields must run before setContent and setTextCursor, which use lateinit view
     * fields and would throw if those were still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_own_perspective)
        setMode = getMode()
        if (setMode == SetMode.EDIT) thisPerspective = getPerspective()
        createRemovedLabelsList(savedInstanceState)
        setHeaderFooterAndListView(setMode, thisPerspective, savedInstanceState)
        setActivityTitle(setMode)
        setViewFields()
        if (setMode == SetMode.EDIT) setContent(thisPerspective, savedInstanceState)
        setTextCursor(setMode)
        setMyOnClickListeners()
    }

    /**
     * Re-reads the mode from the intent, since the options menu can be built independently of
     * onCreate's order, and picks the edit or create menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        setMode = getMode()
        val menuResource = if (setMode == SetMode.EDIT) R.menu.menu_edit_own_perspective
            else R.menu.menu_create_own_perspective
        menuInflater.inflate(menuResource, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_perspective -> {
                save()
                true
            }
            R.id.action_delete_perspective -> {
                showDeleteDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Saves both label lists, the checkbox and the typed name, so that recreation restores unsaved
     * edits instead of reloading from the database; each restoring helper checks for its key
     * before falling back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(ARRAY_LABEL_ITEMS_STATE_KEY, labelItems)
        outState.putParcelableArrayList(ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY, removedLabelsList)
        outState.putBoolean(PERSPECTIVE_IS_DEFAULT_KEY, cbCreateOwnPerspectiveDefault.isChecked)
        outState.putString(STRING_PERSPECTIVE_NAME_KEY, etCreateOwnPerspectiveName.text.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * The mode arrives as a Serializable enum under MODE_SET_LABEL; if extras exist without that
     * key, the cast yields null rather than CREATE.
     */
    private fun getMode(): SetMode? {
        val extras = intent.extras
        return if (extras != null) extras.get(MODE_SET_LABEL) as SetMode?
        else SetMode.CREATE
    }

    override fun onDialogPositiveClick(labelText: String, isEditedLabel: Boolean, editedLabelPosition: Int) {
        if (labelText != null) {
            if (isEditedLabel) editLabelItem(labelText, editedLabelPosition)
            else addLabelItem(labelText)
        }
    }

    /**
     * Restores the removed labels after recreation, using the typed getter from API 33 on and the
     * untyped one below it; without saved state, it starts an empty list.
     */
    private fun createRemovedLabelsList(savedInstanceState: Bundle?) {
        removedLabelsList = if (savedInstanceState != null
            && savedInstanceState.containsKey(ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY)) {
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    savedInstanceState.getParcelableArrayList(
                        ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY, CreateLabelListItem::class.java)
                } else {
                    savedInstanceState.getParcelableArrayList(ARRAY_REMOVED_LABELS_ITEMS_STATE_KEY)
                }
        } else ArrayList<CreateLabelListItem>()
    }

    /**
     * Builds the list with a header and a footer that can't be selected, then takes the labels
     * from saved state if present, otherwise from the stored perspective in EDIT mode or a single
     * empty row in CREATE mode.
     */
    private fun setHeaderFooterAndListView(setMode: SetMode?, thisPerspective: Perspective?, savedInstanceState: Bundle?) {
        val headerView = layoutInflater.inflate(R.layout.create_perspective_header, null)
        val footerView = layoutInflater.inflate(R.layout.create_perspective_end_of_list, null)
        mListView = findViewById<View>(R.id.lvCreatePerspectiveLabels) as ListView
        // The list only takes focus when no child wants it, so views inside the header, such as
        // the name field, can hold focus.
        mListView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        mListView.addHeaderView(headerView)
        mListView.addFooterView(footerView, null, false)

        // Sets label items
        if (savedInstanceState != null && savedInstanceState.containsKey(ARRAY_LABEL_ITEMS_STATE_KEY)) {
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                labelItems = savedInstanceState.getParcelableArrayList(
                    ARRAY_LABEL_ITEMS_STATE_KEY, CreateLabelListItem::class.java)
            } else {
                labelItems = savedInstanceState.getParcelableArrayList(ARRAY_LABEL_ITEMS_STATE_KEY)
            }
            putItemsInListView()
        } else {
            labelItems = ArrayList<CreateLabelListItem>()
            if (setMode == SetMode.EDIT) {
                loadedLabels = thisPerspective?.labels
                if (loadedLabels != null) {
                    for (label in (loadedLabels as List<PerspectiveLabel>)) {
                        // Stored labels with an empty name stay out of the list, so save neither
                        // updates nor deletes them.
                        if (label.name != "") {
                            labelItems?.add(CreateLabelListItem(label.name, label.id))
                        }
                    }
                }
            } else {
                // The new perspective starts with one empty row; getLabelAmount doesn't count it,
                // so at least one label needs text before save accepts.
                labelItems!!.add(CreateLabelListItem(""))
            }
            putItemsInListView()
        }
    }

    /**
     * Each call replaces the adapter with a new EasyAdapter over the current labelItems and hides
     * the list dividers.
     */
    private fun putItemsInListView() {
        myEasyAdapter = EasyAdapter(
            this,
            CreateLabelHolder::class.java,
            labelItems)
        myEasyAdapter!!.notifyDataSetChanged()
        mListView.divider = null
        mListView.dividerHeight = 0

        mListView.adapter = myEasyAdapter
    }

    private fun setActivityTitle(setMode: SetMode?) {
        val mActionBar = supportActionBar
        mActionBar?.setTitle(resources.getString(
            if (setMode == SetMode.EDIT) R.string.title_activity_edit_perspective
            else R.string.bManagePerspectivesCreateNew
        ))
    }

    private fun setViewFields() {
        bCreateOwnPerspectiveSave = findViewById<View>(R.id.bCreateOwnPerspectiveSave) as Button
        tvCreateOwnPerspectiveAddLabel = findViewById<View>(R.id.tvCreateOwnPerspectiveAddLabel) as TextView
        etCreateOwnPerspectiveName = findViewById<View>(R.id.etCreateOwnPerspectiveName) as EditText
        cbCreateOwnPerspectiveDefault = findViewById<View>(R.id.cbCreateOwnPerspectiveDefault) as CheckBox
        tvEditPerspectiveExplainConsequences = findViewById<View>(R.id.tvEditPerspectiveExplainConsequences) as TextView
    }

    /**
     * A saved name and checkbox state take precedence over the stored values, so unsaved edits
     * survive recreation.
     */
    private fun setContent(thisPerspective: Perspective?, savedInstanceState: Bundle?) {
        if (thisPerspective != null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(STRING_PERSPECTIVE_NAME_KEY)) {
                etCreateOwnPerspectiveName.setText(savedInstanceState.getString(STRING_PERSPECTIVE_NAME_KEY))
            } else {
                etCreateOwnPerspectiveName.setText(thisPerspective.nonNullName)
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(PERSPECTIVE_IS_DEFAULT_KEY)) {
                cbCreateOwnPerspectiveDefault.isChecked =
                    savedInstanceState.getBoolean(PERSPECTIVE_IS_DEFAULT_KEY)
            } else {
                // Without a saved value, the checkbox mirrors the stored protected flag. save
                // writes the box back to defaultPerspective.
                cbCreateOwnPerspectiveDefault.isChecked = thisPerspective.isProtected()
            }
        }
    }

    /**
     * In CREATE mode, it focuses the name field and forces the soft keyboard open; in EDIT mode,
     * it puts the cursor after the loaded name.
     */
    private fun setTextCursor(setMode: SetMode?) {
        when(setMode) {
            SetMode.CREATE -> {
                etCreateOwnPerspectiveName.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
            }
            SetMode.EDIT -> {
                etCreateOwnPerspectiveName.requestFocus()
                etCreateOwnPerspectiveName.setSelection(etCreateOwnPerspectiveName.text.length)
            }
            null -> {}
        }
    }

    private fun setMyOnClickListeners() {
        bCreateOwnPerspectiveSave.setOnClickListener { save() }
        // An empty text, false and position -1 tell the dialog this is a new label rather than an
        // edit.
        tvCreateOwnPerspectiveAddLabel.setOnClickListener { showSetLabelDialog("", false, -1) }
    }

    /**
     * Only labels with id >= 0 come from the database and must be deleted on save; negative-id
     * labels added in this session just leave the list. The adapter then gets labelItems again and
     * redraws.
     */
    fun removeLabel(position: Int, thisLabelItem: CreateLabelListItem) {
        if (thisLabelItem.labelId >= 0) {
            removedLabelsList?.add(thisLabelItem)
        }
        labelItems?.removeAt(position)
        myEasyAdapter?.items = labelItems
        myEasyAdapter?.notifyDataSetChanged()
    }

    private fun addLabelItem(labelText: String) {
        // Each new label takes the next negative id, for example -1 for the first one added and -2
        // for the second.
        myEasyAdapter?.addItem(CreateLabelListItem(labelText, generateNewLabelId()))
        myEasyAdapter?.notifyDataSetChanged()
    }

    /**
     * The position is an index into the adapter's items; the text changes in place, and the id
     * stays as it was.
     */
    private fun editLabelItem(labelText: String, editedLabelPosition: Int) {
        val thisLabel = myEasyAdapter?.getItem(editedLabelPosition)
        thisLabel?.text = labelText
        myEasyAdapter?.notifyDataSetChanged()
    }

    /**
     * The dialog receives its text, position and edit flag as arguments; the fragment tag differs
     * between new and edited labels.
     */
    fun showSetLabelDialog(labelText: String?, isEditedLabel: Boolean, editedLabelPosition: Int) {
        val setLabelDialog = DialogSetLabel()
        val args = Bundle()
        args.putString("ARG_LABEL_TEXT", labelText)
        args.putInt("ARG_LABEL_POSITION", editedLabelPosition)
        args.putBoolean("ARG_IS_EDIT_LABEL", isEditedLabel)
        setLabelDialog.arguments = args
        if (isEditedLabel) {
            setLabelDialog.show(supportFragmentManager, SET_EDIT_PERSPECTIVE_DIALOG_TAG)
        } else {
            setLabelDialog.show(supportFragmentManager, SET_NEW_PERSPECTIVE_DIALOG_TAG)
        }
    }

    private fun generateNewLabelId(): Long {
        // Returns the current value and then decrements it, so successive calls give -1, -2, -3.
        return (newLabelIds--).toLong()
    }

    /**
     * Both modes first check for a non-empty name and at least one label with text. On failure
     * they show a toast and keep the activity open; on success they finish.
     */
    private fun save() {
        val enteredSetName = etCreateOwnPerspectiveName.text.toString()
        val isDefault = cbCreateOwnPerspectiveDefault.isChecked
        val isReady = isReadyForSave(enteredSetName, getLabelAmount())
        val items: List<CreateLabelListItem>? = myEasyAdapter?.items
        when(setMode) {
            SetMode.CREATE -> {
                if (isReady) {
                    val perspective = Perspective(
                        enteredSetName,
                        "",
                        "",
                        isDefault,
                        true,
                        false,
                        "TYPE_GROUPING")
                    perspective.save()

                    // Saves labels
                    if (items != null) {
                        for (item in items) {
                            // Rows left with empty text are dropped instead of being saved as
                            // labels.
                            if (item.text != "") {
                                val label = PerspectiveLabel(perspective, item.text, 1)
                                label.save()
                            }
                        }
                    }
                    finish()
                } else {
                    Toast.makeText(this, R.string.toastPerspectiveNotReadyToSave, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            SetMode.EDIT -> {
                if (isReady) {
                    // If anything throws before setTransactionSuccessful, endTransaction rolls
                    // back every change in this block, and the exception skips finish.
                    ActiveAndroid.beginTransaction()
                    try {
                        thisPerspective?.name = enteredSetName
                        thisPerspective?.defaultPerspective = isDefault
                        thisPerspective?.save()

                        // Saves existing and new labels
                        if (items != null) {
                            for (item in items) {
                                // Stored labels take their current text even when it is empty;
                                // only new rows with empty text are skipped.
                                if (item.labelId >= 0) { // Update label
                                    val thisLabel = Model.load(PerspectiveLabel::class.java, item.labelId)
                                    thisLabel.name = item.text
                                    thisLabel.save()
                                } else if (item.text != "") { // Create new label
                                    val newLabel = PerspectiveLabel(thisPerspective, item.text, 1)
                                    newLabel.save()
                                }
                            }
                        }

                        // Deletes removed labels
                        if (removedLabelsList != null) {
                            for (item in removedLabelsList!!) {
                                // Labels with negative ids never reach the database, so only ids
                                // >= 0 are loaded and deleted.
                                if (item.labelId >= 0) {
                                    val removedLabel = Model.load(PerspectiveLabel::class.java, item.labelId)
                                    removeThisLabelNeatly(removedLabel)
                                }
                            }
                        }
                        ActiveAndroid.setTransactionSuccessful()
                    } finally {
                        ActiveAndroid.endTransaction()
                    }
                    finish()
                } else {
                    Toast.makeText(this, R.string.toastPerspectiveNotReadyToSave, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            null -> {}
        }
    }

    /**
     * For example, the name "Colors" with labels "", "Red" and "Blue" gives a label count of 2 and
     * passes; an empty name fails whatever the labels are.
     */
    private fun isReadyForSave(enteredSetName: String, labelAmount: Int): Boolean {
        return (enteredSetName != "" && labelAmount > 0)
    }

    /**
     * Counts only items with non-empty text; a missing adapter or item list gives 0.
     */
    private fun getLabelAmount(): Int {
        val adapterItems = if (myEasyAdapter != null) myEasyAdapter!!.items else return 0
        return adapterItems?.count{it.text != ""} ?: 0
    }

    private fun getPerspective(): Perspective? {
        var perspective: Perspective? = null
        val extras = intent.extras
        if (extras != null) {
            // Bundle.getLong returns 0 for a missing key, so a missing id, or any id not above 0,
            // leaves the perspective null.
            val perspectiveId = extras.getLong("PERSPECTIVE_ID_LABEL")
            if (perspectiveId > 0) {
                perspective = Model.load(Perspective::class.java, perspectiveId)
            }
        }
        return perspective
    }

    private fun showDeleteDialog() {
        val newFragment = DialogAskDeletePerspective()
        newFragment.show(supportFragmentManager, DELETE_PERSPECTIVE_DIALOG_TAG)
    }

    fun showExplanation() {
        tvEditPerspectiveExplainConsequences.visibility = View.VISIBLE
    }

    /**
     * Deletes the idea values that reference the label before the label itself, so no value is
     * left pointing at a deleted label.
     */
    private fun removeThisLabelNeatly(thisLabel: PerspectiveLabel) {
        val ideaPerspectives = IdeaPerspectiveValue.findByLabel(thisLabel)
        for (ideaPerspective in ideaPerspectives) {
            ideaPerspective.delete()
        }
        thisLabel.delete()
    }

    /**
     * Labels are reloaded from the stored perspective, so rows added, edited or removed in the
     * list but not yet saved play no part here.
     */
    override fun onDeleteDialogPositiveClick() {
        Toast.makeText(this, R.string.wPerspectiveDeleted, Toast.LENGTH_SHORT).show()

        // Deletes all labels
        loadedLabels = thisPerspective?.labels
        if (loadedLabels != null) {
            // The perspective's stored labels, also after the list was restored from saved state.
            for (loadedLabel in loadedLabels!!) {
                removeThisLabelNeatly(loadedLabel)
            }
        }
        thisPerspective?.delete()
        finish()
    }
}
