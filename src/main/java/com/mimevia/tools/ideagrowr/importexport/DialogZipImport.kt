package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

/**
 * DialogFragment that manages import of Zip files allowing import all ideas or select single ideas for import.
 * The calling activity does not call [onCreateDialog] directly but instead used in conjunction with classes that implement [ZipImportDialogListener].
 */
class DialogZipImport : DialogFragment() {
    /**
     * Interface implemented by the caller of the dialog
     */
    interface ZipImportDialogListener {
        fun onImportAll()
        fun onSelectIdeasToImport()
    }

    /**
     * Null until onAttach. Handlers use safe calls, so choices made without an attached host are
     * ignored.
     */
    private var mListener: ZipImportDialogListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws during attach if the host does not implement ZipImportDialogListener, so the
        // mismatch shows up at once.
        try {
            // Instantiate the listener so we can send events to the host
            mListener = activity as ZipImportDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement ZipImportDialogListener"))
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction

        val options = arrayOfNulls<CharSequence>(2)
        // Slot 0 is import-all and slot 1 is select-ideas, and the when below relies on this
        // order. An unset argument key leaves a null label.
        options[0] = this.arguments?.getString("OptionImportAll")
        options[1] = this.arguments?.getString("OptionSelection")

        // Construct a Dialog
        val builder = AlertDialog.Builder(activity)
        // The title also comes from arguments, under "dialogTitle", so the caller supplies all
        // three keys.
        builder.setTitle(this.arguments?.getString("dialogTitle"))
                .setItems(options) { _, which ->
                    // Get user chosen value
                    when (which) {
                        0 -> // Send the chosen option back to the host activity
                            mListener?.onImportAll()
                        1 ->
                            mListener?.onSelectIdeasToImport()
                    }
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    this@DialogZipImport.dismiss()
                }
        // Create the dialog object and return it
        return builder.create()
    }
}
