/*
 * Lets the user build a new question set or edit an existing one, with the mode taken from an
 * intent extra. In EDIT mode the Qset is loaded by the id in the intent, and its non-empty
 * questions become CreateQuestionListItem rows shown through an EasyAdapter in a ListView with a
 * header and a footer. Rows carry the database id of their question; rows added in this screen get
 * negative ids from a decrementing counter. Question dialogs and the delete dialog report back
 * through listener callbacks, and only save or delete write to the database. Removed stored rows
 * are collected so save can delete them after the updates, within the same transaction.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.data.User
import java.util.Calendar
import java.util.Locale
import uk.co.ribot.easyadapter.EasyAdapter

/**
 * Implements both dialog listener interfaces, so DialogSetQuestion results arrive in
 * onDialogPositiveClick and the delete confirmation arrives in onDeleteDialogPositiveClick.
 */
class CreateOwnSetActivity : AppCompatActivity(), DialogSetQuestion.SetQuestionDialogListener, DialogAskDeleteSet.DeleteSetDialogListener{

    companion object {
        const val TAG = "CreateOwnSetActivity"
        private const val STRING_NAME_KEY = "StringNameKey"
        private const val BOOLEAN_IS_DEFAULT_KEY = "checkBoxIsDefaultKey"
        private const val ARRAY_QUESTION_ITEMS_STATE_KEY = "arrayStateKey"
        private const val ARRAY_REMOVED_QUESTION_ITEMS_STATE_KEY = "arrayRemovedKey"
        private const val SET_EDIT_QUESTION_DIALOG_TAG = "SetEditQuestionDialog"
        private const val SET_NEW_QUESTION_DIALOG_TAG = "SetNewQuestionDialog"
        private const val DELETE_SET_DIALOG_TAG = "deleteSetDialog"
        /**
         * Intent extra key that getMode reads; its value is cast to SetMode.
         */
        const val MODE_SET_LABEL = "modeSet"
    }

    /**
     * Chooses the title, the options menu, the focus behaviour and which branch of save runs.
     */
    enum class SetMode {
        CREATE,
        EDIT
    }

    private var setMode : SetMode? = SetMode.CREATE
    private var thisQset : Qset? = null
    private var loadedQuestions : List<Question>? = null
    private lateinit var etCreateOwnSetName : EditText
    private lateinit var cbCreateOwnSetDefault : CheckBox
    private lateinit var bCreateOwnSetSave : Button
    private lateinit var tvCreateOwnSetAddQuestion : TextView
    private lateinit var tvEditSetExplainConsequences : TextView
    /**
     * Backing list handed to the adapter; it is put into the saved state so rows survive
     * recreation.
     */
    private var questionItems : java.util.ArrayList<CreateQuestionListItem>? = java.util.ArrayList<CreateQuestionListItem>()
    private lateinit var mListView : ListView
    private var myEasyAdapter : EasyAdapter<CreateQuestionListItem>? = null
    /**
     * Holds only rows whose questionId is at least 0, that is rows for stored questions; save
     * deletes them in EDIT mode.
     */
    private var removedQuestionsList : java.util.ArrayList<CreateQuestionListItem>? = java.util.ArrayList<CreateQuestionListItem>()
    private var qsetAuthor : User? = null
    /**
     * Source of temporary ids for rows added in this screen. It stays negative, so the questionId
     * >= 0 checks in save and removeQuestion treat such rows as not yet stored.
     */
    private var newQuestionIds : Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_own_set)

        // Read first because every later step branches on the mode.
        setMode = getMode()
        if (setMode === SetMode.EDIT){
            thisQset = getQset()
        }
        // With no saved state the field keeps its initial empty list.
        createRemovedQuestionsList(savedInstanceState)

        setHeaderFooterAndListView(setMode, thisQset, savedInstanceState)

        setActivityTitle(setMode)

        // Must run before setContent and setTextCursor: they use the lateinit view fields, which
        // would throw UninitializedPropertyAccessException if read earlier.
        viewHandles()
        if (setMode === SetMode.EDIT){
            setContent(thisQset, savedInstanceState)
        }
        setTextCursor(setMode)
        setMyOnClickListeners()
    }

    private fun setHeaderFooterAndListView(mode : SetMode?,
                                           thisQset : Qset?,
                                           savedInstanceState: Bundle?) {
        //Setup of Headerview, Footerview and ListView.
        val headerView = layoutInflater.inflate(R.layout.create_set_header, null)
        val footerView = layoutInflater.inflate(R.layout.create_set_end_of_list, null)
        mListView = findViewById<ListView>(R.id.lvCreateSetQuestions)
        //Child views only get focus when the ListView itself does not take it.
        mListView.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        mListView.addHeaderView(headerView)
        // Passing false for isSelectable keeps the footer from acting as a clickable list item.
        mListView.addFooterView(footerView, null, false)

        //Restore the question items from savedInstanceState if present,
        //otherwise build them anew.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARRAY_QUESTION_ITEMS_STATE_KEY)) {
            // API 33 and later use the typed overload; older versions fall back to the untyped
            // one.
            questionItems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelableArrayList(ARRAY_QUESTION_ITEMS_STATE_KEY, CreateQuestionListItem::class.java)
            } else {
                savedInstanceState.getParcelableArrayList(ARRAY_QUESTION_ITEMS_STATE_KEY)
            }
            putItemsInListView()
        } else {
            //No saved state. Load from database when editing a set.
            questionItems = ArrayList<CreateQuestionListItem>()
            // Builds rows from the stored questions and skips those with empty text, keeping each
            // database id so save can update the record. For example, questions "A" (id 5), "" (id
            // 6) and "B" (id 7) give two rows with ids 5 and 7.
            if (mode === SetMode.EDIT) {
                loadedQuestions = thisQset?.questions
                if (loadedQuestions != null) {
                    for (thisQuestion in loadedQuestions!!) {
                        if (thisQuestion.userQuestion != "") {
                            questionItems?.add(CreateQuestionListItem(thisQuestion.userQuestion,
                                    thisQuestion.id.toLong()
                            ))
                        }
                    }
                }
            } else {
                questionItems?.add(CreateQuestionListItem(
                        ""))   //add empty item for a new question
            }
            putItemsInListView()
        }
    }

    /**
     * Restores the pending deletions after recreation; without it, removals made before a rotation
     * would be lost and never deleted on save.
     */
    private fun createRemovedQuestionsList(savedInstanceState: Bundle?){
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARRAY_REMOVED_QUESTION_ITEMS_STATE_KEY)) {
                removedQuestionsList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    savedInstanceState.getParcelableArrayList(ARRAY_REMOVED_QUESTION_ITEMS_STATE_KEY, CreateQuestionListItem::class.java)
                } else {
                    savedInstanceState.getParcelableArrayList(ARRAY_REMOVED_QUESTION_ITEMS_STATE_KEY)
                }
            } else {
                removedQuestionsList = java.util.ArrayList<CreateQuestionListItem>()
            }
        }
    }

    /**
     * Saved values win over the database so unsaved edits to the name and checkbox survive
     * recreation. When thisQset is null nothing is filled in.
     */
    private fun setContent(thisQset : Qset?,
                           savedInstanceState: Bundle?) {
        if (thisQset != null) {
            //Restore from savedInstanceState if present, otherwise from database.
            if (savedInstanceState != null && savedInstanceState.containsKey(STRING_NAME_KEY)) {
                etCreateOwnSetName.setText(savedInstanceState.getString(STRING_NAME_KEY))
            } else {
                etCreateOwnSetName.setText(thisQset.name)
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(BOOLEAN_IS_DEFAULT_KEY)) {
                cbCreateOwnSetDefault.isChecked = savedInstanceState.getBoolean(BOOLEAN_IS_DEFAULT_KEY)
            } else {
                cbCreateOwnSetDefault.isChecked = thisQset.getIsDefaultSet()
            }
        }
    }

    private fun setActivityTitle(mode : SetMode?){
        supportActionBar?.setTitle(resources.getString(
                if (mode === SetMode.EDIT)
                    R.string.title_activity_edit_set
                else
                    R.string.bManageSetsCreateSet
        ))
    }

    private fun viewHandles(){
        bCreateOwnSetSave = findViewById<Button>(R.id.bCreateOwnSetSave)
        tvCreateOwnSetAddQuestion = findViewById<TextView>(R.id.tvCreateOwnSetAddQuestion)
        etCreateOwnSetName = findViewById<EditText>(R.id.etCreateOwnSetName)
        cbCreateOwnSetDefault = findViewById<CheckBox>(R.id.cbCreateOwnSetDefault)
        tvEditSetExplainConsequences = findViewById<TextView>(R.id.tvEditSetExplainConsequences)
    }

    /**
     * CREATE focuses the name field and forces the soft keyboard open; EDIT places the cursor
     * after the existing name; a null mode does nothing.
     */
    private fun setTextCursor(mode : SetMode?){
        when (mode){
            CreateOwnSetActivity.SetMode.CREATE -> {
                etCreateOwnSetName.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
            CreateOwnSetActivity.SetMode.EDIT -> {
                etCreateOwnSetName.requestFocus()
                etCreateOwnSetName.setSelection(etCreateOwnSetName.text.length)
            }
            else -> {}
        }
    }

    private fun setMyOnClickListeners(){
        bCreateOwnSetSave.setOnClickListener {
            save()
        }
        tvCreateOwnSetAddQuestion.setOnClickListener {
            // A new question starts with empty text, and the -1 position is ignored because
            // addQuestionItem appends.
            showActiveQuestionSetsDialog("", false, -1)
        }
    }

    /**
     * Only the adapter changes here. An edit replaces the text at the given position and keeps the
     * row's id; a new question is appended with a fresh negative id. Nothing reaches the database
     * until save.
     */
    override fun onDialogPositiveClick(question: String, isEditOfExistingQuestion : Boolean, questionPosition : Int) {
        if (question != null){
            if(isEditOfExistingQuestion){
                editQuestionItem(question, questionPosition)
            } else {
                addQuestionItem(question)
            }
        }
    }

    /**
     * The set's stored questions get their answers detached here. The IdeaQset links are
     * removed before the set itself is deleted.
     */
    override fun onDeleteDialogPositiveClick() {
        // Order matters: each question is removed with its answers handled first, then the
        // IdeaQset links, and the Qset last.
        Toast.makeText(this, R.string.wSetDeleted, Toast.LENGTH_SHORT).show()
        loadedQuestions = thisQset?.questions
        if (loadedQuestions != null) {
            for (thisQuestion in loadedQuestions!!){
                removeThisQuestionNeatly(thisQuestion)
            }
        }
        IdeaQset.deleteForQset(thisQset)
        thisQset?.delete()
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //Inflate correct menu, depending what mode this activity is in.
        setMode = getMode()
        menuInflater.inflate(
                if (setMode === SetMode.EDIT)
                    R.menu.menu_edit_own_set
                else
                    R.menu.menu_create_own_set
                , menu)
        //Return true to display the menu.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_set -> {
                save()
                true
            }
            R.id.action_delete_set -> {
                showDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These four entries are what createRemovedQuestionsList, setHeaderFooterAndListView and
        // setContent look for on recreation.
        outState.putParcelableArrayList(ARRAY_QUESTION_ITEMS_STATE_KEY, questionItems)
        outState.putParcelableArrayList(ARRAY_REMOVED_QUESTION_ITEMS_STATE_KEY, removedQuestionsList)
        outState.putBoolean(BOOLEAN_IS_DEFAULT_KEY, cbCreateOwnSetDefault.isChecked)
        outState.putString(STRING_NAME_KEY, etCreateOwnSetName.getText().toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Validation counts non-empty rows in the adapter. When validation fails a toast is shown and
     * the activity stays open with its edits.
     */
    private fun save() {
        val ideaSetName = etCreateOwnSetName.getText().toString()
        val ideaSetDefault = cbCreateOwnSetDefault.isChecked
        val questionAmount = getQuestionAmount()
        val readyForSave = isReadyForSave(ideaSetName, questionAmount)
        when(setMode){
            CreateOwnSetActivity.SetMode.CREATE -> {
                if (readyForSave) {
                    // A new author User is created and saved before the Qset, because the Qset
                    // constructor takes it.
                    qsetAuthor = createUser()
                    qsetAuthor?.save()
                    val thisQset = Qset(
                            ideaSetName,
                            "",
                            qsetAuthor,
                            false,
                            ideaSetDefault)
                    thisQset.defaultSet = ideaSetDefault
                    thisQset.save()
                    val items = myEasyAdapter?.items
                    if (items != null) {
                        for (item in items) {
                            // Rows with empty text, such as the blank starter row, are not stored.
                            if (item.text != "") {
                                var thisQuestion =
                                        Question(thisQset,
                                                item.text,
                                                ""
                                        )
                                thisQuestion.save()
                            }
                        }
                    }
                    //Add new set to all Ideas.
                    ActiveAndroid.beginTransaction()
                    try {
                        var ideas = Idea.getAllIdeas()
                        for (thisIdea in ideas){
                            thisIdea.addQset(thisQset)
                        }
                        ActiveAndroid.setTransactionSuccessful()
                    } finally {
                        ActiveAndroid.endTransaction()
                    }
                    finish()
                } else {
                    Toast.makeText(this, R.string.toastSetNotReadyToSave, Toast.LENGTH_SHORT).show()
                }
            }
            CreateOwnSetActivity.SetMode.EDIT -> {
                if (readyForSave) {
                    val questionItems = myEasyAdapter?.items
                    //Store changes in database.
                    ActiveAndroid.beginTransaction()
                    try {
                        //First, update the Qset name and default.
                        thisQset?.name = ideaSetName
                        thisQset?.setDefaultSet(ideaSetDefault)
                        thisQset?.save()
                        //Then, add and/or update the questions in the set.
                        if (questionItems != null) {
                            for (thisQuestionItem in questionItems) {
                                // Stored rows are loaded by id and overwritten with the current
                                // text, including text changed through the edit dialog.
                                if (thisQuestionItem.questionId >= 0) {
                                    //Question was already in database, so update existing record
                                    val thisQuestion = Model.load(Question::class.java, thisQuestionItem.questionId)
                                    thisQuestion.setUserQuestion(thisQuestionItem.text)
                                    thisQuestion.save()
                                } else {
                                    //Question was created after loading this activity, so create a new record.
                                    if (thisQuestionItem.text != "") {
                                        var thisQuestion =
                                                Question(thisQset,
                                                        thisQuestionItem.text,
                                                        ""
                                                )
                                        thisQuestion.save()
                                    }
                                }
                            }
                        }
                        //Third, remove all questions that user removed during this
                        //activity.
                        for (thisQuestionItem in removedQuestionsList.orEmpty()) {
                            if (thisQuestionItem.questionId >= 0) {
                                val thisQuestion = Model.load(Question::class.java, thisQuestionItem.questionId)
                                removeThisQuestionNeatly(thisQuestion)
                            }
                        }
                        // All set, question and deletion changes of this branch commit together
                        // here; without this call endTransaction discards them.
                        ActiveAndroid.setTransactionSuccessful()
                    } finally {
                        ActiveAndroid.endTransaction()
                    }
                    finish()
                } else {
                    Toast.makeText(this, R.string.toastSetNotReadyToSave, Toast.LENGTH_SHORT).show()
                }

            }
            else -> {}
        }

    }

    /**
     * Builds a User from four empty strings and true, stores it in qsetAuthor, saves it and
     * returns it.
     */
    private fun createUser(): User? {
        qsetAuthor = User("",
                "",
                "",
                "",
                true
        )
        qsetAuthor?.save()
        return qsetAuthor
    }

    /**
     * Arguments go to DialogSetQuestion under these keys. The edit flag picks the fragment tag and
     * decides whether the result edits the row at questionPosition or adds a new one.
     */
    fun showActiveQuestionSetsDialog(text: String?, isEditOfExistingQuestion: Boolean, questionPosition : Int) {
        // Create an instance of the dialog fragment and show it
        val fragmentManager = supportFragmentManager
        val dialog = DialogSetQuestion()
        val args = Bundle()
        args.putString("questionText", text)
        args.putInt("questionPosition", questionPosition)
        args.putBoolean("isEditQuestion", isEditOfExistingQuestion)
        dialog.arguments = args
        if (isEditOfExistingQuestion) {
            dialog.show(fragmentManager, SET_EDIT_QUESTION_DIALOG_TAG)
        } else {
            dialog.show(fragmentManager, SET_NEW_QUESTION_DIALOG_TAG)
        }
    }

    /**
     * Post-decrement returns the current value and then lowers it, so successive calls give -1,
     * -2, -3 and so on.
     */
    private fun generateNewQuestionId() : Long{
        return newQuestionIds--.toLong()
    }

    private fun isReadyForSave(ideaSetName : String,
                               questionAmount : Int) : Boolean{
        // Both parts are required. For example, the name "Work" with zero non-empty rows gives
        // false, and so does an empty name with three rows.
        return ideaSetName != "" && questionAmount > 0
    }

    /**
     * getInt gives 0 when "QsetId" is absent, so a missing or non-positive id yields null.
     */
    private fun getQset() : Qset?{
        val bundle = intent.extras
        var qset : Qset? = null
        if (bundle != null) {
            val qsetId = bundle.getInt("QsetId")
            if (qsetId > 0) {
                qset = Model.load(Qset::class.java, qsetId.toLong())
            }
        }
        return qset
    }

    /**
     * With no extras at all the mode is CREATE. With extras that lack the key the result is null:
     * the create title and menu are used, and save reaches neither branch.
     */
    private fun getMode(): SetMode? {
        val bundle = intent.extras
        if (bundle != null){
            return bundle.get(MODE_SET_LABEL) as SetMode?
        } else {
            return SetMode.CREATE
        }
    }

    /**
     * Counts only rows with text; for example, rows "A", "" and "B" count as 2.
     */
    private fun getQuestionAmount(): Int {
        var questionAmount = 0
        val items = myEasyAdapter?.items
        if (items != null) {
            for (item in items) {
                if (item.text != ""){
                    questionAmount++
                }
            }
        }
        return questionAmount
    }

    /**
     * Appends to the adapter's items with a fresh negative id, so save will insert the row rather
     * than update one.
     */
    private fun addQuestionItem(text : String){
        myEasyAdapter?.addItem(
                CreateQuestionListItem(text,
                        generateNewQuestionId()))
        myEasyAdapter?.notifyDataSetChanged()
    }

    /**
     * The position indexes questionItems. Stored rows are remembered for deletion on save, while
     * new rows are simply dropped. The adapter is then given questionItems again.
     */
    public fun removeQuestion(questionPosition : Int,
                              thisQuestionItem : CreateQuestionListItem){
        if (thisQuestionItem.questionId >= 0) {
            removedQuestionsList?.add(thisQuestionItem)
        }
        questionItems?.removeAt(questionPosition)
        myEasyAdapter?.setItems(questionItems)
        myEasyAdapter?.notifyDataSetChanged()
    }

    /**
     * Changes the row object in place, so its questionId stays the same and save updates the same
     * record.
     */
    private fun editQuestionItem(text : String, questionPosition : Int){
        //Edit item in the Adapter
        myEasyAdapter?.getItem(questionPosition)?.text = text
        myEasyAdapter?.notifyDataSetChanged()
    }

    /**
     * Wraps questionItems in a new EasyAdapter that uses CreateQuestionHolder for the row views,
     * and turns off list dividers.
     */
    private fun putItemsInListView(){
        myEasyAdapter = EasyAdapter<CreateQuestionListItem>(
                this,
                CreateQuestionHolder::class.java,
                questionItems)
        myEasyAdapter?.notifyDataSetChanged()

        mListView.setDivider(null)
        mListView.setDividerHeight(0)
        mListView.setAdapter(myEasyAdapter)
    }

    /**
     * Answers with text are kept: each is dated now, prefixed with the question text and a
     * newline, and unlinked from the question before saving. For example, the answer "Because" to
     * "Why?" becomes "Why?\nBecause". Answers with empty text are deleted, and the question is
     * deleted last.
     */
    private fun removeThisQuestionNeatly(thisQuestion: Question) {
        //First remove Answers
        val answers = thisQuestion.answers
        if (answers != null && answers.isNotEmpty()) {
            for (thisAnswer in answers) {
                if (thisAnswer.text != "") {
                    //Don't delete Answer, but detach it from the question.
                    thisAnswer.setDateChanged(Calendar.getInstance(Locale.getDefault()).time)
                    if (thisQuestion.userQuestion != null && thisAnswer.text != null) {
                        //Keep the question text together with the answer text.
                        thisAnswer.setText(thisQuestion.userQuestion + "\n" + thisAnswer.text)
                    }
                    thisAnswer.setRelatedQuestion(null)
                    thisAnswer.save()
                } else {
                    //Only if no text was added, we can really delete the answer.
                    thisAnswer.delete()
                }
            }
        }
        //Delete the question itself.
        thisQuestion.delete()
    }

    private fun showDeleteDialog() {
        // Create an instance of the dialog fragment and show it
        val fragmentManager = supportFragmentManager
        val dialog = DialogAskDeleteSet()
        dialog.show(fragmentManager, DELETE_SET_DIALOG_TAG)
    }

    /**
     * Makes the consequences text visible; nothing in this class hides it again.
     */
    fun showExplanation(){
        tvEditSetExplainConsequences.setVisibility(View.VISIBLE)
    }

    /**
     * Public read of the current mode, which may be null when the intent extra lacked the mode
     * key.
     */
    fun getSetMode() : SetMode?{
        return this.setMode
    }
}
