package com.mimevia.tools.ideagrowr.questionsets

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.ideagrowr.R

/**
 * This dialog confirms deleting the current question set. The host activity must implement
 * DeleteSetDialogListener, or attaching fails.
 */
class DialogAskDeleteSet : DialogFragment() {

    /*
        Method for when the dialog is created.
        It builds the following dialog and makes sure
        everything is correctly connected.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Dialog builder
        val builder = AlertDialog.Builder(activity)
        // Set title and message
        builder.setTitle(R.string.titleSureDeleteSet)
        // The message states what deleting the set will cause before the user confirms.
        builder.setMessage(R.string.tvEditSetExplainConsequences)

        // The positive button only notifies the host. AlertDialog closes itself after either
        // button. If no listener is set, nothing happens.
        builder
                .setPositiveButton(R.string.deleteNotePositiveDialog) { _, _ ->
                    // Delete the current question set
                    mListener?.onDeleteDialogPositiveClick()
                }
                .setNegativeButton(R.string.wNo) { _, _ ->
                    // Return to set editing
                    dismiss()
                }

        // Create the AlertDialog object
        return builder.create()
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    interface DeleteSetDialogListener {
        /**
         * This is called once the user confirms. The host performs the actual deletion.
         */
        fun onDeleteDialogPositiveClick()
    }

    // Use this instance of the interface to deliver action events
    var mListener: DeleteSetDialogListener? = null

    // Override the Fragment.onAttach() method to instantiate the DeleteSetDialogListener
    override fun onAttach(activity: Activity) {
        // The cast happens on attach, so a wrong host fails immediately instead of on the first
        // click.
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeleteSetDialogListener so we can send events to the host
            mListener = activity as DeleteSetDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement DeleteSetDialogListener"))
        }

    }
}
