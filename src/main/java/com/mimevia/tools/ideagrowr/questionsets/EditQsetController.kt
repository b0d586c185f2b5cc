/*
 * Keeps one in-memory draft of the answers a user is editing for a single idea and question set,
 * and mirrors it in the default shared preferences so it can be restored later. init either reuses
 * the in-memory entries, restores the saved draft when its stored idea and set ids match, or
 * builds fresh entries from the database, creating empty Answer rows as needed. In every case init
 * then posts a ProvideEditQsetContentEvent on the default EventBus, and request reposts the
 * current state. store merges edited views into the entries and writes them to preferences as a
 * JSON array, while save writes the texts to the Answer rows, clears the draft and posts
 * EditQsetToNextEvent.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.annotation.SuppressLint
import android.app.Application
import android.preference.PreferenceManager
import android.util.Log
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.questionsets.events.EditQsetToNextEvent
import com.mimevia.tools.ideagrowr.questionsets.events.ProvideEditQsetContentEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * The constructor is private, so instances come only from getInstance, which keeps a single
 * controller holding the Application context.
 */
class EditQsetController private constructor(private val context: Application) {

    /**
     * Draft entries, one per shown question; an empty list is what makes init load content again
     * instead of reposting the entries it already has.
     */
    private var myEditQsetControllerContents: ArrayList<EditQsetControllerContent> = ArrayList()

    // values set from provider:
    private var ideaId = 0L
    /**
     * ideaId and qsetId start at 0 and are set to -1 by clear; init compares them with its
     * arguments to decide whether the in-memory entries belong to the requested pair.
     */
    private var qsetId = 0L
    private var qsetTitle: String = ""
    /**
     * Copied from the set author's currentUser flag in init; unlike the other fields it is
     * readable from outside.
     */
    var isUserQset = false
    /**
     * Set to true when the author name is non-empty and differs from the built-in author name, in
     * which case qSetAuthorName holds that name.
     */
    private var showMadeByText = false
    private var isProvidedByApp = false
    private var qSetAuthorName = ""

    /**
     * One question with its answer: initialAnswerText is the answer text as loaded and answerText
     * the current edit, and both are equal when an entry is built from the database.
     */
    inner class EditQsetControllerContent (
            var questionTitle: String,
            var questionHintText: String,
            var questionId: Long,
            var answerId: Long,
            var answerText: String,
            var initialAnswerText: String
    )

    /**
     * Parses the JSON array written by makeContentString back into entries. Ids are stored as JSON
     * numbers and read with getString then toLong, so 42 becomes "42" and then 42L. On a
     * JSONException the stack trace is printed and the entries parsed before the bad element are
     * returned, so a malformed string yields an empty or partial list.
     */
    private fun getContentFromString(prefsContent: String?): ArrayList<EditQsetControllerContent> {
        val resultArray: ArrayList<EditQsetControllerContent> = ArrayList()
        try {
            // for each stored question answer entry:
            val jsonArray = JSONArray(prefsContent)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val questionTitle = jsonObject.getString(JSON_KEY_QUESTION_TITLE)
                val questionHintText = jsonObject.getString(JSON_KEY_QUESTION_HINT_TEXT)
                val questionId = jsonObject.getString(JSON_KEY_QUESTION_ID).toLong()
                val answerId = jsonObject.getString(JSON_KEY_ANSWER_ID).toLong()
                val answerText = jsonObject.getString(JSON_KEY_ANSWER_TEXT)
                val initialAnswerText = jsonObject.getString(JSON_KEY_INITIAL_ANSWER_TEXT)
                val qa = EditQsetControllerContent(questionTitle, questionHintText, questionId, answerId, answerText, initialAnswerText)
                resultArray.add(qa)
            }
        } catch(e: JSONException) {
            e.printStackTrace()
        }
        return resultArray
    }

    /**
     * Falls back to an empty string when the key was never written, which init treats as no saved
     * draft.
     */
    private fun getContentSetInSharedPrefs(prefsKey: String): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return sp.getString(prefsKey, "")
    }

    /**
     * Drops the draft both in memory and in preferences; the empty content string written here
     * makes init's restore check fail, so the next init builds entries from the database.
     */
    fun clear() {
        // (re)set values to false / empty
        Log.d(TAG, "clear() called")
        myEditQsetControllerContents.clear()
        ideaId = -1L
        qsetId = -1L
        qsetTitle = ""

        // reset preferences to empty state:
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val spe = sp.edit()
        spe.putString(PREFS_KEY_EditQsetController, "")
        spe.putLong(PREFS_KEY_IDEA_ID, -1)
        spe.putLong(PREFS_KEY_QSET_ID, -1)
        spe.putBoolean(PREFS_KEY_SHOW_MADE_BY_TEXT, false)
        spe.putBoolean(PREFS_KEY_IS_PROVIDED_BY_APP, false)
        spe.putString(PREFS_KEY_QSET_AUTHOR_NAME, "")
        // apply writes to disk asynchronously, while the in-memory values above change at once.
        spe.apply()
    }

    /**
     * Prepares the draft for the given idea and set and always ends by posting it. For example,
     * after store for idea 5 and set 3 and a process restart, the list is empty and the saved ids
     * are 5 and 3, so the entries come from preferences; a call for idea 6 takes the database
     * branch instead.
     */
    @Suppress("unused")
    fun init(ideaId: Long, qsetId: Long) {
        // A draft in memory for another idea or set is not shown for this one.
        if (ideaId != this.ideaId || qsetId != this.qsetId) myEditQsetControllerContents.clear()
        this.ideaId = ideaId
        this.qsetId = qsetId
        // When entries for this idea and set are already in memory, they are posted unchanged.
        if (myEditQsetControllerContents.size <= 0) {
            val prefsContent = getContentSetInSharedPrefs(PREFS_KEY_EditQsetController)
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val prefsIdeaId = sp.getLong(PREFS_KEY_IDEA_ID, -1)
            val prefsQSetId = sp.getLong(PREFS_KEY_QSET_ID, -1)
            if (prefsContent != ""
                    && prefsIdeaId == this.ideaId
                    && prefsQSetId == this.qsetId) {
                // if there is valid content from prefs and ideaId == prefsIdeaId:
                // simply take prior content over from prefs:
                myEditQsetControllerContents = getContentFromString(prefsContent)
                // These reread the same ids that were just compared, so ideaId and qsetId keep
                // their values.
                this.ideaId = sp.getLong(PREFS_KEY_IDEA_ID, -1)
                this.qsetId = sp.getLong(PREFS_KEY_QSET_ID, -1)
                // Flags and author name come from preferences here, but the lines below recompute
                // showMadeByText and qSetAuthorName from the database.
                this.showMadeByText = sp.getBoolean(PREFS_KEY_SHOW_MADE_BY_TEXT, false)
                this.isProvidedByApp = sp.getBoolean(PREFS_KEY_IS_PROVIDED_BY_APP, false)
                this.qSetAuthorName = sp.getString(PREFS_KEY_QSET_AUTHOR_NAME, "").toString()

                // Title and author are read fresh from the set row even when the answers come from
                // the saved draft.
                val qSet: Qset = Model.load(Qset::class.java, qsetId)
                // The set name of a built-in set is a string resource name, as in the branch below.
                qsetTitle = if (qSet.providedByApp) context.getString(context.resources.getIdentifier(qSet.name, "string", context.packageName)) else qSet.name

                isUserQset = qSet.author.currentUser

                // if the author name indicates that it was not made by idea growr:
                if (qSet.author.username != "Idea Growr" &&
                        qSet.author.username != "") {
                    showMadeByText = true
                    qSetAuthorName = qSet.author.username
                } else {
                    showMadeByText = false
                }
            } else {
                // else: initialise everything from normal settings:
                val qSet: Qset = Model.load(Qset::class.java, qsetId)
                // This title is overwritten further down once isBuiltIn is known.
                qsetTitle = qSet.name

                val qList = qSet.questions
                val isBuiltIn = qSet.providedByApp

                // clear previous
                myEditQsetControllerContents.clear()

                // Entries follow the order of qSet.questions.
                for (q: Question in qList) {
                    var qString : String
                    var hString : String
                    // User sets hold the question and hint text directly; a question with empty
                    // text gets no entry, so the list can be shorter than the set.
                    if (!isBuiltIn) {
                        qString = q.userQuestion
                        hString = q.userHint
                        if (qString == "") {
                            continue // empty questions are not valid
                        }
                    } else {
                        // Built-in sets hold names of string resources: getIdentifier turns a name
                        // into a resource id and getText reads it, while an empty label gives
                        // empty text.
                        val qLabel = q.questionLabel
                        val hLabel = q.hintLabel
                        qString = if (qLabel != "") {
                            context.resources.getText(
                                            context.resources.getIdentifier(
                                                    qLabel,
                                                    "string",
                                                    context.packageName
                                            )
                                    ) as String
                        } else {
                            ""
                        }
                        hString = if (hLabel != "") {
                            context.resources.getText(
                                            context.resources.getIdentifier(
                                                    hLabel,
                                                    "string",
                                                    context.packageName
                                            )
                                    ) as String
                        } else {
                            ""
                        }
                    }

                    // The two where clauses are combined, so this looks up the answer of this idea
                    // to this question, and executeSingle yields null when none exists.
                    var answer: Answer? = Select()
                            .from(Answer::class.java)
                            .where("parentIdea = ?", this.ideaId)
                            .where("relatedQuestion = ?", q.id)
                            .executeSingle()
                    // Creating and saving the row here gives every entry a real answer id that
                    // save can load later.
                    if (answer == null) {
                        // if an answer does not yet exist, create it:
                        val idea = Model.load<Idea>(Idea::class.java, this.ideaId)
                        answer = Answer(idea, q, "")
                        answer.save()
                    }
                    // The current text and the initial text both start as the stored answer text.
                    val content = EditQsetControllerContent(
                            qString,
                            hString,
                            q.id,
                            answer.id,
                            answer.text,
                            answer.text
                    )
                    myEditQsetControllerContents.add(content)
                }
                qsetTitle = if (isBuiltIn) {
                    context.resources.getText(
                            context.resources.getIdentifier(
                                    qSet.name,
                                    "string",
                                    context.packageName
                            )
                    ) as String
                } else {
                    qSet.name
                }
                // if the author name indicates that it was not made by idea growr:
                if (qSet.author.username != "Idea Growr" &&
                        qSet.author.username != "") {
                    showMadeByText = true
                    qSetAuthorName = qSet.author.username
                } else {
                    showMadeByText = false
                }
                isProvidedByApp = qSet.isProvidedByApp
                isUserQset = qSet.author.currentUser
            }
        }
        // Posted whichever path ran, including when the in-memory entries were kept unchanged.
        val provideContentEvent : ProvideEditQsetContentEvent =
                ProvideEditQsetContentEvent(
                        ideaId,
                        qsetId,
                        qsetTitle,
                        isUserQset,
                        showMadeByText,
                        isProvidedByApp,
                        qSetAuthorName,
                        myEditQsetControllerContents
                )
        EventBus.getDefault().post(provideContentEvent)
    }

    /**
     * Reposts the current state without reading preferences or the database.
     */
    @Suppress("unused")
    fun request() {
        val provideContentEvent = ProvideEditQsetContentEvent(
                        ideaId,
                        qsetId,
                        qsetTitle,
                        isUserQset,
                        showMadeByText,
                        isProvidedByApp,
                        qSetAuthorName,
                        myEditQsetControllerContents
        )
        EventBus.getDefault().post(provideContentEvent)
    }

    /**
     * Writes each view's text into its Answer row with the current time as change date, skipping
     * ids that load nothing. clear then discards the draft before EditQsetToNextEvent is posted,
     * so the next init for the same pair reads the saved answers from the database.
     */
    @Suppress("unused")
    fun save(qaViews: ArrayList<QuestionAnswerView>) {
        for (qav in qaViews) {
            val answer = Model.load(Answer::class.java, qav.answerId)
            if (answer != null) {
                answer.setText(qav.getAnswerText())
                answer.dateChanged = Calendar.getInstance(Locale.getDefault()).time
                answer.save()
            }
        }
        clear()
        EventBus.getDefault().post(EditQsetToNextEvent())
    }

    /**
     * Keeps the edited views as the draft without touching the Answer rows. Each view updates the
     * entry with the same question id; views with no matching entry are ignored and entries with
     * no view keep their values. The whole list, the ids passed in and the current flags and
     * author name are then written to preferences, which is what init restores once the in-memory
     * list is gone.
     */
    @Suppress("unused")
    fun store(qaViews: ArrayList<QuestionAnswerView>,
              qsetId: Long,
              ideaId: Long,
              qsetTitle: String) {

        // Updating these fields keeps a later init with the same ids from clearing the list.
        this.qsetId = qsetId
        this.ideaId = ideaId
        this.qsetTitle = qsetTitle

        for (qav in qaViews) {
            for (content in myEditQsetControllerContents) {
                if (qav.questionId == content.questionId) {
                    content.apply {
                        answerId = qav.answerId
                        answerText = qav.getAnswerText()
                        questionTitle = qav.getQuestionTitle()
                        questionHintText = qav.getQuestionHintText()
                        initialAnswerText = qav.initialAnswerText
                    }
                }
            }
        }
        // store to prefs:
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val spe = sp.edit()
        spe.putString(PREFS_KEY_EditQsetController,
                makeContentString(myEditQsetControllerContents))
        spe.putLong(PREFS_KEY_QSET_ID, qsetId)
        spe.putLong(PREFS_KEY_IDEA_ID, ideaId)
        spe.putBoolean(PREFS_KEY_SHOW_MADE_BY_TEXT, showMadeByText)
        spe.putBoolean(PREFS_KEY_IS_PROVIDED_BY_APP, isProvidedByApp)
        spe.putString(PREFS_KEY_QSET_AUTHOR_NAME, qSetAuthorName)
        spe.apply()
    }

    companion object {

        // constants:
        private const val PREFS_KEY_EditQsetController = "prefsKeyEditQsetController"
        /**
         * These preference keys are shared by clear, init and store; renaming one strands drafts
         * saved under the old key.
         */
        private const val PREFS_KEY_IDEA_ID = "PREFS_KEY_IDEA_ID"
        private const val PREFS_KEY_QSET_ID = "PREFS_KEY_QSET_ID"
        private const val PREFS_KEY_SHOW_MADE_BY_TEXT = "PREFS_KEY_SHOW_MADE_BY_TEXT"
        private const val PREFS_KEY_IS_PROVIDED_BY_APP = "PREFS_KEY_IS_PROVIDED_BY_APP"
        private const val PREFS_KEY_QSET_AUTHOR_NAME = "PREFS_KEY_QSET_AUTHOR_NAME"

        /**
         * Keys of each entry's JSON object, written by makeContentString and read by
         * getContentFromString.
         */
        private const val JSON_KEY_QUESTION_TITLE = "JSON_KEY_QUESTION_TITLE"
        private const val JSON_KEY_QUESTION_HINT_TEXT = "JSON_KEY_QUESTION_HINT_TEXT"
        private const val JSON_KEY_QUESTION_ID = "JSON_KEY_QUESTION_ID"
        private const val JSON_KEY_ANSWER_ID = "JSON_KEY_ANSWER_ID"
        private const val JSON_KEY_ANSWER_TEXT = "JSON_KEY_ANSWER_TEXT"
        private const val JSON_KEY_INITIAL_ANSWER_TEXT = "JSON_KEY_INITIAL_ANSWER_TEXT"

        /**
         * Holds the single controller, which refers only to the Application context.
         */
        @SuppressLint("StaticFieldLeak")
        private var myInstance: EditQsetController? = null

        private const val TAG = "EditQsetController"

        /**
         * Serialises the entries as a JSON array with one object per entry in list order, with ids
         * put in as numbers. On a JSONException the error is logged and the array built so far is
         * returned; an empty list gives "[]".
         */
        private fun makeContentString(
                editQsetControllerContent: ArrayList<EditQsetControllerContent>
        ): String {
            val jsonArray = JSONArray()
            try {
                // for each question answer entry:
                for (i in editQsetControllerContent.indices) {
                    val jsonObject = JSONObject()
                                        .put(JSON_KEY_QUESTION_TITLE,
                                                editQsetControllerContent[i].questionTitle)
                                        .put(JSON_KEY_QUESTION_HINT_TEXT,
                                                editQsetControllerContent[i].questionHintText)
                                        .put(JSON_KEY_QUESTION_ID,
                                                editQsetControllerContent[i].questionId)
                                        .put(JSON_KEY_ANSWER_ID,
                                                editQsetControllerContent[i].answerId)
                                        .put(JSON_KEY_ANSWER_TEXT,
                                                editQsetControllerContent[i].answerText)
                                        .put(JSON_KEY_INITIAL_ANSWER_TEXT,
                                                editQsetControllerContent[i].initialAnswerText)
                    jsonArray.put(jsonObject)
                }
            } catch (e: JSONException) {
                Log.e(TAG, e.toString())
            }
            return jsonArray.toString()
        }

        /**
         * Creates the controller on the first call and returns the same one afterwards, so the
         * context passed first is the one kept.
         */
        fun getInstance(context: Application): EditQsetController? {
            if (myInstance == null) {
                myInstance = EditQsetController(context)
            }
            return myInstance
        }
    }
}
