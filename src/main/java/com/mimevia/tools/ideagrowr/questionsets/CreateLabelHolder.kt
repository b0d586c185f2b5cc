package com.mimevia.tools.ideagrowr.questionsets

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.perspectives.CreateOwnPerspectiveActivity

import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

/**
 * ViewHolder for CreateLabelListItems.
 * [CreateLabelListItem]
 */
@LayoutId(R.layout.create_set_label_item)
class CreateLabelHolder(view: View) : ItemViewHolder<CreateLabelListItem>(view) {

    @ViewId(R.id.tvCreatePerspectiveLabel)        var tvCreatePerspectiveLabel: TextView? = null
    @ViewId(R.id.ibRemoveLabel)                            var ibRemoveLabel: ImageButton? = null

    // Context of the view this holder was created for
    private val thisContext: Context = view.context

    override fun onSetValues(labelListItem: CreateLabelListItem, positionInfo: PositionInfo) {
        // Bind values to ViewHolder elements when making ListView item
        val itemText = labelListItem.text
        // This throws if the layout has no tvCreatePerspectiveLabel. The other view uses are
        // null-safe.
        tvCreatePerspectiveLabel!!.text = itemText

        // Determine position of created label, as onClick does not provide position information
        val positionInDialog = positionInfo.position
        // The item is stored with its position so each click handler can recover both from the
        // view's tag.
        val labelItem = item

        // Keeping information about editing in InformationHolder
        val infoHolder = InformationHolder(positionInDialog, labelItem)

        // Define options for ibRemoveLabel
        ibRemoveLabel?.tag = infoHolder
        // The tag is replaced on every bind, so a recycled view reports the position it was last
        // bound to. The host must be a CreateOwnPerspectiveActivity, or the cast throws
        // ClassCastException.
        ibRemoveLabel?.setOnClickListener {

            // Get information from clicked view
            val theHolder = it.tag as InformationHolder
            val position = theHolder.position
            val removedLabel = theHolder.labelItem

            // Call removeLabel on current activity w/ information
            (context as CreateOwnPerspectiveActivity).removeLabel(position, removedLabel)

            // The explanation is shown only in EDIT mode, and only after removeLabel has run.
            if ((context as CreateOwnPerspectiveActivity).setMode == CreateOwnPerspectiveActivity.SetMode.EDIT) {
                (thisContext as CreateOwnPerspectiveActivity).showExplanation()
            }
        }

        // Define options for tvCreatePerspectiveLabel
        tvCreatePerspectiveLabel?.tag = infoHolder
        // Passing true with the position tells the dialog that this is an edit of the existing
        // label, not a new one.
        tvCreatePerspectiveLabel?.setOnClickListener {

            // Get information from clicked view
            val theHolder = it.tag as InformationHolder
            val position = theHolder.position
            val labelItem = theHolder.labelItem

            // Call showSetLabelDialog on current activity w/ information
            (context as CreateOwnPerspectiveActivity).showSetLabelDialog(labelItem.text, true, position)
        }
    }

    // Inner class to encapsulate holder object with information for click actions
    private inner class InformationHolder(val position: Int, val labelItem: CreateLabelListItem)
}
