/*
 * Asks the user to confirm deleting a perspective in a two-button alert dialog. On attach it casts
 * the host activity to DeleteSetDialogListener and keeps it, so the positive button can call back
 * into the activity, while the negative button only dismisses. Attaching fails if the host does
 * not implement the interface.
 */
package com.mimevia.tools.ideagrowr.perspectives

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.ideagrowr.R

class DialogAskDeletePerspective : DialogFragment() {
    /**
     * Stays null until onAttach, so a click before attach does nothing.
     */
    var mListener: DeleteSetDialogListener? = null

    /**
     * Interface with functions to respond to user actions. Must be implemented by an activity so
     * this fragment has a way of reaching the activity.
     */
    interface DeleteSetDialogListener {
        fun onDeleteDialogPositiveClick()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            mListener = activity as DeleteSetDialogListener
        } catch (e: ClassCastException) {
            // Rethrows the failed cast with a message naming the required interface.
            throw ClassCastException("$activity must implement DeleteSetDialogListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.titleSureDeletePerspective)


        // Add the buttons
        builder.setPositiveButton(R.string.deleteNotePositiveDialog, DialogInterface.OnClickListener { dialog, id ->
            mListener?.onDeleteDialogPositiveClick()
        }).setNegativeButton(R.string.wNo, DialogInterface.OnClickListener { dialog, id ->
            this.dismiss()
        })

        return builder.create()
    }
}
