/*
 * Builds a list of display rows from every stored idea, orders it with the currently chosen sort
 * or perspective option, and posts the result on the EventBus for a view to show. The option list
 * holds ten fixed entries (an "add perspective" entry at index 0, then nine built-in sorters),
 * followed by one entry per stored Perspective. The index of the chosen option is saved in shared
 * preferences and read back when content is rebuilt. Loading and re-sorting run in AsyncTasks.
 * Tapping an idea posts either a navigation event or, in PERSPECTIVE_EDIT mode, a label-choice
 * event whose answer comes back through perspectiveLabelSelected.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.annotation.SuppressLint
import android.app.Application
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import app.sort.ChangedDateDescSorter
import app.sort.ChangedDateSorter
import app.sort.CreatedDateDescSorter
import app.sort.CreatedDateSorter
import app.sort.IdeaSorter
import app.sort.NameDescSorter
import app.sort.NameSorter
import app.sort.NoteCountDescSorter
import app.sort.NoteCountSorter
import app.sort.PerspectiveGrouper
import app.sort.StarredSorter
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import com.mimevia.tools.ideagrowr.ideas.events.EditIdeaPerspective
import com.mimevia.tools.ideagrowr.ideas.events.ProvideAllIdeasContentEvent
import com.mimevia.tools.ideagrowr.ideas.events.ToAddPerspectiveEvent
import com.mimevia.tools.ideagrowr.ideas.events.ToIdeaEvent
import org.greenrobot.eventbus.EventBus
import java.util.Date

class AllIdeasController private constructor(private val context: Application) {

    /**
     * Holds the chosen option index across launches under PREFS_KEY_ACTIVE_OPTION.
     */
    private val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val PREFS_KEY_ACTIVE_OPTION = "PREFS_KEY_ACTIVE_OPTION"
    /**
     * Index 0 is the "add perspective" entry and never sorts anything, so the fallback must point
     * at a real sort.
     */
    private val DEFAULT_PERSPECTIVE_OPTION = 1 // Options[1] = name az
    /**
     * perspectiveSelected writes this back into firstVisiblePosition, so picking a new option
     * scrolls the list to the top.
     */
    private var DEFAULT_FIRST_VISIBLE_POSITION = 0

    /**
     * ideaTapped branches on this: NORMAL opens the idea, PERSPECTIVE_EDIT offers the label
     * choices of activePerspective.
     */
    enum class Mode {
        NORMAL,
        PERSPECTIVE_EDIT
    }

    // Label, sorter
    class PerspectiveOption(val label: String, val sorter: IdeaSorter, val perspective: Perspective?) {

        /**
         * Used for the fixed entries; only entries with a non-null perspective mark the option as
         * editable in figureOutActiveOptionByApp.
         */
        constructor(perspectiveName: String, sorter: IdeaSorter) : this(perspectiveName, sorter, null)
    }

    /**
     * One row of the list: either an idea or a label header that a sorter inserts;
     * removePerspectiveLabels drops headers by isPerspectiveLabel before each new sort.
     */
    class IdeaContent(
            /* Idea props */
            var ideaId: Long,
            var ideaName: String = "",
            var ideaDescription: String = "",
            var isStarred: Boolean = false,
            var nrNotes: Int = 0,
            var dateCreated: Date, // Used for sort
            var dateChanged: Date, // Used for sort
            /* PerspectiveLabels */
            var isPerspectiveLabel: Boolean,
            var perspectiveValue: Int,
            var perspectiveLabel: String = "",
            var secondaryLabel: String = "",
            var labelIdForThisIdea: Long) {

        /**
         * Idea row: the note count is also put into secondaryLabel as text, e.g. 4 notes gives
         * "4", and perspectiveValue is 0.
         */
        constructor(ideaId: Long, ideaName: String, ideaDescription: String, isStarred: Boolean, nrNotes: Int, dateCreated: Date, dateChanged: Date, labelIdForThisIdea: Long) : this(ideaId, ideaName, ideaDescription, isStarred, nrNotes, dateCreated, dateChanged, false, 0, "", nrNotes.toString(), labelIdForThisIdea)

        /**
         * Header row: only the label text and rank are meaningful; id 0, epoch dates and labelId
         * -1 fill the rest.
         */
        constructor(label: String, rankValue: Int) : this(0, "", "", false, 0, Date(0), Date(0), true, rankValue, label, "", -1)

        companion object {

            @JvmOverloads
            fun createFromIdea(idea: Idea, labelId: Long = -1): IdeaContent {
                val ideaId = idea.id
                val name = idea.name
                val description = idea.description
                val isStarred = idea.highlight == "star"
                val nrNotes = idea.countAnswers()
                val dateCreated = idea.dateCreated
                val dateChanged = idea.dateChanged
                return IdeaContent(ideaId, name, description, isStarred, nrNotes, dateCreated, dateChanged, labelId)
            }
        }


    }

    private var activeOption = DEFAULT_PERSPECTIVE_OPTION
    /**
     * Set only when the active option carries a perspective; choosing a built-in sorter leaves it
     * as it was.
     */
    private var activePerspective: Perspective? = null
    /**
     * True only for perspective entries, and sent to the view with every content event.
     */
    private var activeOptionEditable = false
    private var myPerspectiveOptions = ArrayList<PerspectiveOption>()
    private var currentMode = Mode.NORMAL
    /**
     * An empty list is what makes init rebuild everything from storage.
     */
    private var myAllIdeasContents = kotlin.collections.ArrayList<IdeaContent>()

    private var firstVisiblePosition = DEFAULT_FIRST_VISIBLE_POSITION

    companion object {
        /**
         * Below every valid index; passed as a position to mean "select the most recently created
         * perspective".
         */
        const val JUST_CREATED = -2

        @SuppressLint("StaticFieldLeak")
        private var myInstance: AllIdeasController? = null

        /**
         * The first caller's Application is kept; later calls get the same instance and their
         * context argument is ignored.
         */
        fun getInstance(context: Application): AllIdeasController? {
            if (myInstance == null) {
                myInstance = AllIdeasController(context)
            }
            return myInstance
        }
    }

    /**
     * Builds plain idea rows with no headers and swaps in a new list instead of changing the old
     * one.
     */
    private fun createAllIdeasContentForPerspective() {
        val contentList = ArrayList<IdeaContent>()
        for (idea in Idea.getAllIdeas()) {
            val aIdeaContent = IdeaContent.createFromIdea(idea)
            contentList.add(aIdeaContent)
        }
        myAllIdeasContents = contentList
    }

    /**
     * Order matters: the options must be loaded before sortIdeas indexes into them. A stored index
     * of 11 with only 11 options (a perspective removed) falls back to 1.
     */
    private fun createAllIdeasControllerContent() {
        createAllIdeasContentForPerspective()
        myPerspectiveOptions = loadPerspectives()
        activeOption = sharedPrefs.getInt(PREFS_KEY_ACTIVE_OPTION, DEFAULT_PERSPECTIVE_OPTION)
        // If Perspective were removed
        if (activeOption >= myPerspectiveOptions.size) {
            activeOption = DEFAULT_PERSPECTIVE_OPTION
        }
        sortIdeas(activeOption)
    }

    /**
     * Indexes the options with activeOption, so it must run after loadPerspectives has filled
     * them.
     */
    private fun figureOutActiveOptionByApp() {
        val activeOptionObject = myPerspectiveOptions[activeOption]
        if (activeOptionObject.perspective != null) {
            activePerspective = activeOptionObject.perspective
            activeOptionEditable = true
        } else {
            activeOptionEditable = false
        }
    }

    // Position of the newest perspective in the reloaded options list
    private fun getPositionOfNewestPerspective(): Int {
        // Options are reloaded so the new perspective is in the list; the match below uses
        // identity (===), so it needs the very object returned by Perspective.getLast to also come
        // from Perspective.loadAll.
        val newestPerspective = Perspective.getLast()

        myPerspectiveOptions = loadPerspectives()

        // Find the added perspective
        for (perspectiveOptionsPosition in myPerspectiveOptions.indices) {
            val option = myPerspectiveOptions[perspectiveOptionsPosition]
            if (option.perspective === newestPerspective) {
                return perspectiveOptionsPosition
            }
        }

        // Just return 0 to prevent crash from not found
        // Should not happen
        return 0
    }

    // Gather Perspectives
    private fun loadPerspectives(): ArrayList<PerspectiveOption> {
        // The order fixes the meaning of the saved index: the fixed entries fill 0 to 9, so the
        // first stored perspective sits at index 10.
        val options = ArrayList<PerspectiveOption>()
        // The add one and basic ones
        options.add(PerspectiveOption(context.getString(R.string.add_perspective), NameSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_name_a_z), NameSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_name_z_a), NameDescSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_created_new), CreatedDateDescSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_created_old), CreatedDateSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_changed_new), ChangedDateDescSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_changed_old), ChangedDateSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_notes_many), NoteCountDescSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_notes_few), NoteCountSorter()))
        options.add(PerspectiveOption(context.getString(R.string.sort_starred), StarredSorter()))

        // Perspectives
        for (perspective in Perspective.loadAll()) {
            options.add(PerspectiveOption(perspective.name, PerspectiveGrouper(), perspective))
        }


        return options
    }

    /**
     * Removes through the iterator so the list can be changed while it is walked; headers from the
     * last grouping would otherwise be sorted as if they were ideas.
     */
    private fun removePerspectiveLabels() {
        val iter = myAllIdeasContents.iterator()
        while (iter.hasNext()) {
            val aContent = iter.next()
            if (aContent.isPerspectiveLabel) {
                iter.remove()
            }
        }
    }

    private fun saveActiveOptionInPrefs() {
        val editor = sharedPrefs.edit()
        editor.putInt(PREFS_KEY_ACTIVE_OPTION, activeOption)
        editor.apply()
    }

    /**
     * Resolves the selection, saves it and posts the content from a background thread.
     */
    private inner class perspectiveSelectedTask
    /**
     * JUST_CREATED as selectedPos means the newest perspective is to be selected.
     */
    (private val selectedPos: Int) : AsyncTask<Void, Void, Void>() {
        // sortIdeas runs first because for JUST_CREATED it writes the resolved index into
        // activeOption; skipping the assignment below keeps that value, e.g. -2 with the newest
        // perspective at 11 leaves activeOption at 11.
        override fun doInBackground(vararg params: Void?): Void? {
            sortIdeas(selectedPos)
            if (selectedPos != JUST_CREATED) {
                activeOption = selectedPos
            }
            figureOutActiveOptionByApp()
            // Save the selected Perspective in the shared prefs
            saveActiveOptionInPrefs()
            EventBus.getDefault().post(ProvideAllIdeasContentEvent(activeOption, activeOptionEditable, myAllIdeasContents, myPerspectiveOptions, firstVisiblePosition))
            return null
        }
    }

    /**
     * The parameter shadows the field, so the field is written as this.activeOption.
     */
    private fun sortIdeas(activeOption: Int) {
        var selectedPos = activeOption

        // To previous lastly added position
        if (selectedPos == JUST_CREATED) {
            selectedPos = getPositionOfNewestPerspective()
            this.activeOption = selectedPos
        }

        removePerspectiveLabels()

        // Get the stored sorter
        val chosenOption = myPerspectiveOptions[selectedPos]
        // The sorter reorders the shared list in place, using the perspective and context to group
        // it and add header rows.
        chosenOption.sorter.sort(myAllIdeasContents, chosenOption.perspective, context)
    }

    /* PUBLIC FUNCTIONS */

    fun clear(firstVisiblePosition: Int) {
        // With both lists emptied, the next init rebuilds content and options; the scroll position
        // is kept for the next post.
        myAllIdeasContents.clear()
        myPerspectiveOptions.clear()
        currentMode = Mode.NORMAL
        this.firstVisiblePosition = firstVisiblePosition
    }

    // User has tapped on an Idea
    // Is there a Perspective selected?
    // Then allow to set label value
    fun ideaTapped(ideaId: Long, labelId: Long) {
        if (currentMode == Mode.NORMAL) {
            EventBus.getDefault().post(ToIdeaEvent(ideaId))
        } else {
            // One is shown the set value dialog
            if (ideaId != -1L && activePerspective != null && activePerspective != null) {
                val labels = activePerspective!!.labels
                // One slot more than there are labels: the last slot is "Other" with value -1,
                // e.g. with 3 labels, indices 0 to 2 are labels and 3 is "Other".
                val labelValues = LongArray(labels.size + 1)
                var labelOptionPosition = labels.size

                val labelOptions = Array(labels.size + 1) { "" }
                // 'Other' option
                labelOptions[labels.size] = context.getString(R.string.other)
                labelValues[labels.size] = -1L


                var previousValueId: Long = -1
                // The id of any stored value goes into the event so perspectiveLabelSelected can
                // delete it before saving the new choice; -1 means nothing is stored.
                val ipv = IdeaPerspectiveValue.findByLabelAndIdea(ideaId, labelId)
                if (ipv != null) {
                    previousValueId = ipv.id!!
                }

                var selectedPositionFound = false
                // labelOptionPosition becomes the index of the label matching labelId. With no
                // match it stays at "Other" (3 for 3 labels).
                for (labelIterator in labels.indices) {
                    labelValues[labelIterator] = labels[labelIterator].id
                    labelOptions[labelIterator] = labels[labelIterator].name
                    if (labels[labelIterator].id != null && labels[labelIterator].id == labelId) {
                        labelOptionPosition = labelIterator
                        selectedPositionFound = true
                    }
                }

                // The view answers with perspectiveLabelSelected, passing back ideaId and
                // previousValueId.
                EventBus.getDefault().post(EditIdeaPerspective(labelOptions, labelValues, labelOptionPosition, ideaId, previousValueId))
            }
        }
    }

    // Main get content Task
    // Load on background thread
    fun init(perspectiveEdit: Boolean) {
        // The mode is set at once, before the background task runs, so taps arriving in the
        // meantime already use it.
        currentMode = if (perspectiveEdit) Mode.PERSPECTIVE_EDIT else Mode.NORMAL

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {

                // Create the content if not available
                if (myAllIdeasContents == null || myAllIdeasContents!!.size <= 0) {
                    createAllIdeasControllerContent()

                    // Figure out active option data
                    figureOutActiveOptionByApp()
                }

                // Post the content
                EventBus.getDefault().post(ProvideAllIdeasContentEvent(activeOption, activeOptionEditable, myAllIdeasContents, myPerspectiveOptions, firstVisiblePosition))
                return null
            }
        }.execute()
    }

    /**
     * Deletes the old value first, then stores the new one; labelId -1 ("Other") stores nothing
     * and leaves the idea without a label for this perspective.
     */
    fun perspectiveLabelSelected(ideaId: Long, labelId: Long, previousValueId: Long) {
        // Delete previous value if existing
        if (previousValueId != -1L) {
            val previousIPV = Model.load(IdeaPerspectiveValue::class.java, previousValueId)
            previousIPV?.delete()
        }

        // Create the new value
        val idea = Model.load(Idea::class.java, ideaId)
        if (labelId != -1L) {
            val label = Model.load(PerspectiveLabel::class.java, labelId)
            val ipv = IdeaPerspectiveValue(label, idea)
            ipv.save()
        }

        // Reload
        reloadContent()
    }

    /**
     * Index 0 only opens the add screen and leaves activeOption unchanged; any other index becomes
     * the active option and is sorted in the background.
     */
    fun perspectiveSelected(selectedPos: Int) {
        when (selectedPos) {
            // Add new
            0 -> EventBus.getDefault().post(ToAddPerspectiveEvent())

            // Select and sort according to stored id
            else -> {
                activeOption = selectedPos
                currentMode = Mode.NORMAL
                firstVisiblePosition = DEFAULT_FIRST_VISIBLE_POSITION
                perspectiveSelectedTask(selectedPos).execute()
            }
        }
    }

    // Use existing array
    fun reloadContent() {
        // Emptying the list makes init rebuild it from storage, and passing true puts the
        // controller into PERSPECTIVE_EDIT mode.
        myAllIdeasContents.clear()
        init(true)
    }
}
