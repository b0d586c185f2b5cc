/*
 * Shows a single-choice list of perspective names from the arguments, with the KEY_SELECTED row
 * preselected. Picking a row posts a PerspectiveSelectedEvent and closes the dialog.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.ideas.events.PerspectiveSelectedEvent
import org.greenrobot.eventbus.EventBus

class DialogSelectPerspective: DialogFragment()
{
    companion object
    {
        const val KEY_OPTIONS = "KEY_OPTIONS"
        const val KEY_SELECTED = "KEY_SELECTED"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val selected = arguments?.getInt(KEY_SELECTED)
        val options = arguments?.getStringArray(KEY_OPTIONS)

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val activity = activity
        if (activity != null)
        {
            val adapter = options?.let { HighlightAdapter(activity, R.layout.selector_item, it) }
            // selected is null only when arguments are missing, and then no list is shown.
            if (selected != null)
                builder.setSingleChoiceItems(adapter, selected) { _, selectedValue ->
                    EventBus.getDefault().post(PerspectiveSelectedEvent(selectedValue))
                    dismiss()
                }
        }
        return builder.create()
    }
}
