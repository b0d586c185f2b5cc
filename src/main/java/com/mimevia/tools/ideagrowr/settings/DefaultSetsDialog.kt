package com.mimevia.tools.ideagrowr.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Qset

/**
 * Multi-choice list of all question sets; on accept it passes the checked positions to the host.
 */
class DefaultSetsDialog : DialogFragment() {

    interface DefaultSetsDialogListener {
        fun onDialogPositiveClick(selectedSets: ArrayList<Int>?)
    }

    private var listener: DefaultSetsDialogListener? = null

    // Override the Fragment.onAttach() method to instantiate the DefaultSetsDialogListener
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DefaultSetsDialogListener so we can send events to the host
            listener = activity as DefaultSetsDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement DefaultSetsDialogListener")
        }
    }

    // variables used when creating the dialog
    private val selectedSets = ArrayList<Int>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // retrieve list of all questionsets from database
        val allSets = Qset.getAllByName()

        // construct array with all checked values based on query results
        var checkedArray =  BooleanArray(allSets.size)
        // Seeds selectedSets with the current defaults, so accepting without changes keeps the
        // same sets.
        for (singleSet in allSets.withIndex())
        {
            if (singleSet.value.defaultSet) selectedSets += singleSet.index
            checkedArray[singleSet.index] = singleSet.value.defaultSet
        }

        // construct list with all labels based on query results
        val allLabels = ArrayList<String>()
        for (singleSet in allSets) {
            var label = singleSet.name
            // Sets provided by the app store a string resource name, which is looked up to get the
            // translated label.
            if (singleSet.providedByApp) {
                label = resources.getText(resources.getIdentifier(label, "string", activity?.packageName)) as String
            }
            allLabels.add(label)
        }

        // convert to Array of String
        val myLabels = allLabels.toTypedArray()


        // use the builder method to create the dialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.titleDefaultSetsShown))
            .setMultiChoiceItems(myLabels, checkedArray)
                { _, which, isChecked ->
                if (isChecked) {
                    // which is the position in allSets, the same index that onDialogPositiveClick
                    // uses.
                    selectedSets += which
                } else if (selectedSets.contains(which)) {
                    // Removes the value which, not the element at that position.
                    selectedSets.remove(which)
                }
            }

            .setPositiveButton(R.string.accept) { _, _ ->
                listener?.onDialogPositiveClick(selectedSets)
            }
            .setNegativeButton(R.string.wCancel) { _, _ ->
                dismiss()
            }
        return builder.create()
    }
}
