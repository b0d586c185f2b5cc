package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

/**
 * DialogFragment that manages selecting single ideas for import.
 * The calling activity does not call [onCreateDialog] directly but instead used in conjunction with classes that implement [SelectIdeasToImportDialogListener].
 */
class DialogSelectIdeasToImport : DialogFragment() {

    /**
     * Interface implemented by the caller of the dialog
     */
    interface SelectIdeasToImportDialogListener {
        /**
         * The list holds positions in the supplied title list. It is empty when the positive
         * button is pressed with nothing checked.
         */
        fun onDialogImportTheseIdeasClick(selectedIndices: ArrayList<Int>?)
    }

    private var mListener: SelectIdeasToImportDialogListener? = null
    /**
     * Indices are kept in the order they were checked, not sorted. For example, checking 3 then 1
     * gives [3, 1].
     */
    private var selectedItemsIndexList: ArrayList<Int>? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // Instantiate the listener so we can send events to the host
            mListener = activity as SelectIdeasToImportDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement SelectIdeasToImportDialogListener"))
        }

    }

    /**
     * A recreated dialog gets back its selection, as its list view gets back the checked states.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction

        selectedItemsIndexList = savedInstanceState?.getIntegerArrayList("selectedItemsIndexList") ?: ArrayList()
        // A missing argument yields an empty list of items instead of a crash.
        val allIdeaTitles = arguments?.getStringArrayList("allIdeaNamesInCollection")?.toTypedArray() ?: arrayOf()
        // Construct a Dialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity?.getString(R.string.dialogTitleSelectIdeasToImport))
                .setMultiChoiceItems(allIdeaTitles, null) { _, which, isChecked ->
                    selectedItemsIndexList?.also {
                        if (isChecked) {
                            selectedItemsIndexList?.add(which)
                        } else if (selectedItemsIndexList?.contains(which) == true) {
                            // With an Int element, remove resolves to remove-by-value, so it drops
                            // the index which, not the entry at position which.
                            selectedItemsIndexList?.remove(which)
                        }
                    }
                }
                .setPositiveButton(R.string.title_activity_import) { _, _ ->
                    // User clicked import, send the selected indices back to the host activity
                    mListener?.onDialogImportTheseIdeasClick(selectedItemsIndexList)
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    this@DialogSelectIdeasToImport.dismiss()
                }
        // Create the dialog object and return it
        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("selectedItemsIndexList", selectedItemsIndexList)
    }
}
