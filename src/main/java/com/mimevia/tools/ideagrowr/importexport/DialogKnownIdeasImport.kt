package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

/**
 * DialogFragment that manages option of importing already known ideas
 *
 * Interface implemented by the caller of the dialog to handle the result.
 */
class DialogKnownIdeasImport : DialogFragment() {

    interface KnownIdeasImportListener {
        fun onAddKnownAsNew()
        fun onAddKnownAsNotes()
        fun onSkipKnown()
    }

    /**
     * Set in onAttach. If no host is attached it stays null, and every choice is then ignored by
     * the safe calls.
     */
    private var mListener: KnownIdeasImportListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // Instantiate the listener so we can send events to the host
            mListener = activity as KnownIdeasImportListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement KnownIdeasImportListener"))
        }

    }

    /**
     * Labels come from string resources rather than arguments, so this dialog can be shown without
     * a Bundle.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        // Get text strings that we need to show from Android resources
        val dialogTitle = activity?.getString(R.string.dialogTitleKnownIdeas)

        val optionAddAll = activity?.getString(R.string.dialogOptionKnownIdeasAll)
        val optionNotes = activity?.getString(R.string.dialogOptionKnownIdeasMerge)
        val optionSkip = activity?.getString(R.string.dialogOptionKnownIdeasSkip)
        // Order matters: indices 0, 1 and 2 map to onAddKnownAsNew, onAddKnownAsNotes and
        // onSkipKnown.
        val options = arrayOf<CharSequence?>(optionAddAll, optionNotes, optionSkip)
        // Construct a Dialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)
                .setItems(options) { _, which ->
                    // Get user chosen value
                    if (which == 0) {
                        // Send the chosen option back to the host activity
                        mListener?.onAddKnownAsNew()
                    } else if (which == 1) {
                        // The option labelled by dialogOptionKnownIdeasMerge is wired to
                        // onAddKnownAsNotes.
                        mListener?.onAddKnownAsNotes()
                    } else if (which == 2) {
                        mListener?.onSkipKnown()
                    }
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    this@DialogKnownIdeasImport.dismiss()
                }
        // Create the dialog object and return it
        return builder.create()
    }
}
