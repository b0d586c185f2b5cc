/*
 * Keeps one shared, in-memory copy of an idea's name, description and chosen label for each
 * perspective while that idea is being edited, and writes the edits to the database. init fills
 * the cache from the database if it is empty and posts a ProvideUpdateCoreContentEvent. store
 * copies the views' current choices into that cache, and request posts the cache again. save
 * writes the idea and its perspective values, then clears the cache so the next init rebuilds it.
 * Because the cache is reused while it is not empty, clear must run before a different idea is
 * edited.
 */
package com.mimevia.tools.ideagrowr.idea

import android.app.Application
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import com.mimevia.tools.ideagrowr.idea.events.ProvideUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.UpdateCoreNextEvent
import com.mimevia.tools.ideagrowr.perspectives.SetPerspectiveView
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class UpdateCoreController private constructor(private val context: Application) {
    //Init data variables
    private var myUpdateCoreControllerContents : java.util.ArrayList<UpdateCoreControllerContent> =
        java.util.ArrayList()
    /**
     * Set by init and store, and set to -1 by clear; savePerspective reloads the idea by this
     * field, not by the id passed to save.
     */
    private var ideaId : Long = 0

    //Content variables
    private var ideaName : String
    private var ideaDescription : String
    /**
     * These hold the values as loaded from the database; store leaves them untouched, so
     * subscribers can compare them with the edited name and description.
     */
    private var initialName : String
    private var initialDescription : String

    //Content class
    class UpdateCoreControllerContent(var perspectiveId : Long,
                                      var initialSelectedLabelId : Long,
                                      var currentlySelectedLabelIndex : Int,
                                      var perspectiveName : String,
                                      var perspectiveLabels : Array<String>,
                                      var providedLabelIds : LongArray
    )

    init {
        ideaName = ""
        ideaDescription = ""
        initialName = ""
        initialDescription = ""
    }

    companion object {
        private var myInstance : UpdateCoreController? = null
        /**
         * The first call's context is kept, and later calls return that same instance whatever
         * context they pass.
         */
        fun getInstance(context: Application) : UpdateCoreController {
            if (myInstance == null) {
                myInstance = UpdateCoreController(context)
            }
            return myInstance!!
        }
    }

    /**
     * Replaces the whole list with one entry per perspective, in the order loadAll returns them;
     * name and description are copied into both the current and initial fields.
     */
    private fun createUpdateCoreControllerContent(ideaId : Long) {
        //...First store the name and description
        val myIdea  = Model.load(Idea::class.java, ideaId)
        val ideaName = myIdea.name
        this.ideaName = ideaName
        this.initialName = ideaName
        val ideaDescription = myIdea.description
        this.ideaDescription = ideaDescription
        this.initialDescription = ideaDescription

        //...Then retrieve the perspectives
        val allPerspectives = Perspective.loadAll()

        //...And create the list
        myUpdateCoreControllerContents = java.util.ArrayList();
        var selectIndex : Int
        val ideaValues = IdeaPerspectiveValue.findByIdea(myIdea)
        for (perspective in allPerspectives)
        {
            //...Store perspective values from database
            val perspectiveLabels = perspective.labels
            val labelIds = LongArray(perspectiveLabels.size)
            if (perspectiveLabels.isNotEmpty()) labelIds[perspectiveLabels.size-1] = -1
            val labelLabels = Array<String>(perspectiveLabels.size, {""})
            // Fills the two arrays in parallel, so labelLabels[i] and labelIds[i] describe the
            // same label, in perspective.labels order.
            var counter = 0
            for (label in perspectiveLabels) {
                labelLabels[counter] = label.name
                labelIds[counter] = label.id
                counter++
            }

            //...Store currently selected label id (index defaults to the label count when none is selected)
            var myInitaSelectedLabelIndex = perspectiveLabels.size
            // -1 means no label of this perspective is set on the idea.
            var mySelectedLabelId = -1L
            selectIndex = 0
            for (perspectiveLabel in perspectiveLabels)
            {
                // If several stored values match labels here, the last matching label wins.
                // Example: with labels [A,B,C] and a value on B, the index becomes 1 and the id
                // becomes B's id; with no value, the index stays 3 and the id stays -1.
                for (ideaValue in ideaValues)
                {
                    if (ideaValue.perspectiveLabel === perspectiveLabel)
                    {
                        mySelectedLabelId = ideaValue.perspectiveLabel.id
                        myInitaSelectedLabelIndex = selectIndex
                    }
                }
                selectIndex++
            }

            //...Create new content and add to list
            val ucContent = UpdateCoreControllerContent(perspective.id,
                mySelectedLabelId,
                myInitaSelectedLabelIndex,
                perspective.getNonNullName(),
                labelLabels,
                labelIds)
            myUpdateCoreControllerContents.add(ucContent)
        }


    }

    /**
     * Only entries whose perspectiveId equals a view's id are overwritten; views with no matching
     * entry are ignored. The initial name and description are not changed.
     */
    fun store(setPerspectiveViews : ArrayList<SetPerspectiveView>, ideaId : Long, name : String, description : String) {
        this.ideaId = ideaId
        this.ideaName = name
        this.ideaDescription = description
        for (view : SetPerspectiveView in setPerspectiveViews) {
            for (content : UpdateCoreControllerContent in myUpdateCoreControllerContents) {
                if (view.perspectiveId == content.perspectiveId) {
                    content.perspectiveName = view.getPerspectiveName()
                    content.perspectiveId = view.perspectiveId
                    content.currentlySelectedLabelIndex = view.getCheckedIndex()
                    content.initialSelectedLabelId = view.initalSelectedLabelId
                    content.perspectiveLabels = view.labels
                    content.providedLabelIds = view.labelIds
                }
            }
        }
    }

    /**
     * Posts the cached state without touching the database, using the ideaId from the last init or
     * store.
     */
    fun request() {
        EventBus.getDefault().post(ProvideUpdateCoreContentEvent(this.ideaId, this.myUpdateCoreControllerContents, this.ideaName, this.ideaDescription, this.initialName, this.initialDescription))
    }

    /**
     * Rebuilds only when the list is empty; otherwise the cached entries and names are posted
     * unchanged, even if ideaId differs from the cached idea.
     */
    fun init(ideaId : Long) {
        this.ideaId = ideaId
        if (myUpdateCoreControllerContents.size <= 0) {
            this.createUpdateCoreControllerContent(ideaId)
        }
        // The live list itself goes into the event, so changes a subscriber makes to its entries
        // show up in this cache.
        EventBus.getDefault().post(ProvideUpdateCoreContentEvent(ideaId, myUpdateCoreControllerContents, ideaName, ideaDescription, initialName, initialDescription))
    }

    fun clear() {
        myUpdateCoreControllerContents.clear()
        this.ideaId = -1
        this.ideaName = ""
        this.ideaDescription = ""
        this.initialName = ""
        this.initialDescription = ""
    }

    /**
     * Order matters: first the idea row, then each perspective value, then clear, so the next init
     * reads fresh data from the database.
     */
    fun save(customViews : ArrayList<SetPerspectiveView>, ideaId : Long, ideaName : String?, ideaDescription: String?) {
        //...Get the idea and change it
        val currentIdea = Model.load(Idea::class.java, ideaId)
        // Records the current time as the idea's dateChanged.
        val currentDate = Calendar.getInstance(Locale.getDefault()).time
        currentIdea.description = ideaDescription
        currentIdea.name = ideaName
        currentIdea.dateChanged = currentDate
        currentIdea.save()

        //...Now save each part seperately
        for (perspectiveView : SetPerspectiveView in customViews) {
            this.savePerspective(perspectiveView, currentIdea)
        }

        //...Clear and go to next
        this.clear()
        EventBus.getDefault().post(UpdateCoreNextEvent())
    }

    /**
     * Replaces the idea's value for one perspective. Example: initial label B and checked label C:
     * B's stored value is deleted and a new value for C is saved. If both are -1, nothing is
     * written.
     */
    private fun savePerspective(setPerspectiveView : SetPerspectiveView, currentIdea : Idea) {
        //...Delete old perspective value
        val initialSelectedLabelId = setPerspectiveView.initalSelectedLabelId
        if (initialSelectedLabelId != -1L) {
            val initialIdeaPerspectiveValue = IdeaPerspectiveValue.findByLabelAndIdea(currentIdea.id, initialSelectedLabelId)
            if (initialIdeaPerspectiveValue != null) initialIdeaPerspectiveValue.delete()
        }

        //...Reload idea
        val myIdea = Model.load(Idea::class.java, this.ideaId)

        //...Add new perspective value
        if (setPerspectiveView.getCheckedLabelId() != -1L) {
            val checkedLabel = Model.load(PerspectiveLabel::class.java, setPerspectiveView.getCheckedLabelId())
            val ideaPerspectiveValue = IdeaPerspectiveValue(checkedLabel, myIdea)
            ideaPerspectiveValue.save()
        }
    }
}
