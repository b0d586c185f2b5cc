/*
 * Shows a single-choice list of label names taken from the fragment arguments, with one row
 * preselected. Picking a row posts a PerspectiveLabelSelected event on the default EventBus and
 * closes the dialog. Callers must fill all five KEY_ arguments.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.ideas.events.PerspectiveLabelSelected
import org.greenrobot.eventbus.EventBus

class DialogSelectLabel: DialogFragment()
{
    companion object
    {
        const val KEY_LABELS = "KEY_LABELS"
        const val KEY_LABEL_IDS = "KEY_LABEL_IDS"
        const val KEY_SELECTED_LABEL_POSITION = "KEY_SELECTED_LABEL_POSITION"
        const val KEY_IDEA_ID = "KEY_IDEA_ID"
        const val KEY_PREVIOUS_VALUE_ID = "KEY_PREVIOUS_VALUE_ID"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val labels = arguments?.getStringArray(KEY_LABELS)
        val labelIds = arguments?.getLongArray(KEY_LABEL_IDS)
        // Bundle getters return 0 for a missing key, so these values are null only when no
        // arguments were set at all.
        val selected = arguments?.getInt(KEY_SELECTED_LABEL_POSITION)
        val editedIdeaId = arguments?.getLong(KEY_IDEA_ID)
        val previousValueId = arguments?.getLong(KEY_PREVIOUS_VALUE_ID)

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val activity = activity
        if (activity != null)
        {
            val adapter = labels?.let { HighlightAdapter(activity, R.layout.selector_item, it) }
            // The list is only shown when every value is present; otherwise the dialog has no
            // items.
            if (labelIds != null && editedIdeaId != null && selected != null && previousValueId != null )
                builder.setSingleChoiceItems(adapter, selected) { _, selectedValue ->
                    EventBus.getDefault().post(PerspectiveLabelSelected(editedIdeaId, labelIds[selectedValue], previousValueId))
                    dismiss()
                }
        }
        return builder.create()
    }
}
