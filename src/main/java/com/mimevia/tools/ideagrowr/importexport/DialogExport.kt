package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

/**
 * DialogFragment that manages option to export as text or as zip.
 * The calling activity does not call [onCreateDialog] directly but instead used in conjunction with classes that implement [ExportDialogListener].
 */
class DialogExport : DialogFragment() {

    /**
     * Interface implemented by the caller of the dialog
     */
    interface ExportDialogListener {
        fun onExportSelectText()
        fun onExportSelectZip()
    }

    /**
     * Null until onAttach. The click handlers use safe calls, so a click with no attached host
     * does nothing.
     */
    private var mListener: ExportDialogListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Fails fast at attach time if the host activity lacks the interface, so a chosen option
        // is never silently dropped later.
        try {
            // Instantiate the listener so we can send events to the host
            mListener = activity as ExportDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement ExportDialogListener"))
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        // Get text strings that we need to show from the arguments
        val dialogTitle = this.arguments?.getString("dialogTitle")
        val optionZip = this.arguments?.getString("optionZip")

        // The item order sets the index mapping below: position 0 is the text option and 1 the zip
        // option. A missing "OptionText" or "optionZip" argument gives a null item.
        val options = arrayOf<CharSequence?>(this.arguments?.getString("OptionText"), optionZip)
        // Construct a Dialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)
                .setItems(options) { _, which ->
                    // Get user chosen value
                    if (which == 0) {
                        // Send the chosen option back to the host activity
                        mListener?.onExportSelectText()
                    } else if (which == 1) {
                        mListener?.onExportSelectZip()
                    }
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    // Close the dialog
                    this@DialogExport.dismiss()
                }
        // Create the dialog object and return it
        return builder.create()
    }
}
