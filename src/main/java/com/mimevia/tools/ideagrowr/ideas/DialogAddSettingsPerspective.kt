/*
 * Shows a list dialog with one "add" entry per predefined perspective, followed by one entry that
 * creates an own perspective. Picking a predefined entry builds it with
 * Perspective.createPredefined and closes the dialog. Picking the last entry closes the dialog and
 * starts CreateOwnPerspectiveActivity in CREATE mode.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.perspectives.CreateOwnPerspectiveActivity

class DialogAddSettingsPerspective: DialogFragment()
{
    private fun goToCreateNewPerspecive()
    {
        val intent = Intent(context, CreateOwnPerspectiveActivity::class.java)
        intent.putExtra("MODE_SET_LABEL", CreateOwnPerspectiveActivity.SetMode.CREATE)
        startActivity(intent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val values = Perspective.PredefinedPerspective.values()
        // The array is one slot longer than the predefined values, so position i maps to
        // values[i]; with 3 values, positions 0–2 add a perspective and position 3 opens the
        // editor.
        val items = arrayOfNulls<CharSequence>(values.size + 1)
        // The last item opens the editor for a new, own perspective
        items[items.size - 1] = activity?.resources?.getString(R.string.create_own_perspective)
        values.forEachIndexed { i, it -> items[i] = "${activity?.resources?.getString(R.string.wAdd)}: ${it.getTitle(context)}" }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setItems(items) { _, pos ->
            val isCreateOwnItem = pos == items.size - 1
            if (isCreateOwnItem) { dismiss(); goToCreateNewPerspecive() }
            else
            {
                Perspective.createPredefined(context, values[pos])
                dismiss()
            }
        }
        return builder.create()
    }
}
