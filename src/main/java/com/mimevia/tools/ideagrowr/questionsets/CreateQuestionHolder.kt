package com.mimevia.tools.ideagrowr.questionsets

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.mimevia.tools.ideagrowr.R

import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

/**
 * ViewHolder for CreateQuestionListItems, used in create_set ListView.
 * [CreateQuestionListItem]
 */
@LayoutId(R.layout.create_set_question_item)
class CreateQuestionHolder(view: View) : ItemViewHolder<CreateQuestionListItem>(view) {

    @ViewId(R.id.tvCreateSetQuestion)   var etCreateSetQuestion: TextView? = null
    @ViewId(R.id.ibRemoveQuestion)      var ibRemoveQuestion: ImageButton? = null

    // Context of the view this holder was created for
    private val thisContext: Context = view.context

    override fun onSetValues(questionItem: CreateQuestionListItem, positionInfo: PositionInfo) {
        // Bind values to ViewHolder elements when making ListView item_question
        val itemText = questionItem.text
        // The text is set through a safe call, so it is skipped if the layout has no
        // tvCreateSetQuestion.
        etCreateSetQuestion?.text = itemText

        // Determine position of created question, as onClick does not provide position information
        val positionInList = positionInfo.position
        // The item is kept with its position because click listeners get no position of their own.
        // The tag carries both.
        val questionItem = item

        // Keeping information about editing in InformationHolder
        val infoHolder = InformationHolder(positionInList, questionItem)

        // Define options for ibRemoveQuestion
        ibRemoveQuestion?.tag = infoHolder
        // The tag is overwritten on each bind, so recycled rows act on their current position. The
        // host context must be a CreateOwnSetActivity, or the casts throw.
        ibRemoveQuestion?.setOnClickListener {

            // Get information from clicked view
            val theHolder = it.tag as InformationHolder
            val position = theHolder.position
            val removedQuestion = theHolder.questionItem

            // Call removeQuestion on current activity w/ information
            (thisContext as CreateOwnSetActivity).removeQuestion(position, removedQuestion)

            // Allow explanation to appear after removing a question, when in EDIT mode
            if ((context as CreateOwnSetActivity).getSetMode() == CreateOwnSetActivity.SetMode.EDIT) {
                (thisContext as CreateOwnSetActivity).showExplanation()
            }
        }

        // Define options for etCreateSetQuestion
        etCreateSetQuestion?.tag = infoHolder
        // Tapping the text reopens the question dialog with true and the position, so saving
        // replaces this entry rather than adding one.
        etCreateSetQuestion?.setOnClickListener {

            // Get information from clicked view
            val theHolder = it.tag as InformationHolder
            val position = theHolder.position
            val editedQuestion = theHolder.questionItem

            // Call editQuestion on current activity w/ information
            (thisContext as CreateOwnSetActivity).showActiveQuestionSetsDialog(editedQuestion.text, true, position)

        }
    }

    // Inner class to encapsulate holder object with information for click actions
    private inner class InformationHolder(val position: Int, val questionItem: CreateQuestionListItem)
}
