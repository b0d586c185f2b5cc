package com.mimevia.tools.ideagrowr.idea

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset

/**
 * Multi-choice list of all question sets, with the idea's active sets pre-checked. Checked
 * positions refer to the Qset.getAllByName() order.
 */
class DialogActiveQuestionSets: DialogFragment() {

    interface QDialogListener {
        /**
         * selectedItems holds list positions in Qset.getAllByName() order, not Qset ids. The host
         * must map them back using that same order.
         */
        fun onDialogPositiveClick(selectedItems: ArrayList<Int>)
    }

    var mListener: QDialogListener? = null

    private var selectedItemsIndexList: ArrayList<Int> = ArrayList()


    /**
     * Matches by id with a linear scan of activeSets.
     */
    private fun isQpartofActiveSets(q: Qset, activeSets: ArrayList<Qset>): Boolean {
        var result = false

        //for all active sets
        for (i in activeSets.indices) {
            val thisSet = activeSets[i]

            //is Q part of active Qsets
            if (q.getId() == thisSet.getId()) {
                result = true
                break
            }
        }

        return result
    }

    /**
     * The host activity must implement QDialogListener. Otherwise attaching throws
     * ClassCastException.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // Instantiate the QDialogListener so we can send events to the host
            mListener = activity as QDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(
                (activity.toString()
                        + " must implement QDialogListener")
            )
        }

    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Build an AlertDialog
        val builder = AlertDialog.Builder(activity)

        //datasource to be sourced from DB
        val qSets: List<Qset>
        val chosenSets: ArrayList<Qset>?
        val currentIdea: Idea?

        //boolean array for initial selected items
        val isItemChosen: BooleanArray

        //get info
        val arguments = arguments
        // With no arguments, ideaId is null and nothing is pre-checked. A missing key yields 0.
        val ideaId: Long? = arguments?.getLong("ideaId")
        currentIdea = ideaId?.let { Model.load(Idea::class.java, it) }

        qSets = Qset.getAllByName()
        chosenSets = currentIdea?.activeQsets

        //walk through all question-sets, and see which ones are currently chosen
        isItemChosen = BooleanArray(qSets.size)
        // Rebuilt on every dialog creation, so it always matches isItemChosen.
        selectedItemsIndexList = ArrayList()

        for (k in qSets.indices) {
            val thisSet = qSets[k]!!
            // With no active sets, every entry keeps the BooleanArray default of false.
            if (chosenSets != null) {
                if (isQpartofActiveSets(thisSet, chosenSets)) {
                    //save chosen set in array for AlertDialog
                    selectedItemsIndexList.add(k)
                    isItemChosen[k] = true
                } else
                    isItemChosen[k] = false
            }
        }

        val setsDisplayText = ArrayList<String?>()

        for (set in qSets) {
            val thisSet = set!!

            var title: String?

            //sets provided by the app are named by a string resource
            if (thisSet.isProvidedByApp) {
                // App-provided sets store a string resource name. If that name has no resource,
                // getIdentifier returns 0 and getText throws Resources.NotFoundException.
                title = thisSet.getName()
                val res = resources
                title = res.getText(res.getIdentifier(title, "string", activity?.packageName)) as String
            } else
                title = thisSet.getName()

            setsDisplayText.add(title)
        }

        val chartQset = setsDisplayText.toTypedArray()

        builder.setTitle(R.string.titleQactiveQsetsDialog)
            .setMultiChoiceItems(
                chartQset,
                isItemChosen
            ) { _, which, isChecked ->
                if (isChecked) {
                    // If the user checked the item, add it to the selected items
                    selectedItemsIndexList.add(which)
                } else if (selectedItemsIndexList.contains(which)) {
                    // Else, if the item is already in the array, remove it
                    selectedItemsIndexList.remove(which)
                }
            }
            .setPositiveButton(R.string.accept) { _, _ ->
                // User clicked OK, so save the selectedItems results somewhere
                // or return them to the component that opened the dialog
                mListener?.onDialogPositiveClick(selectedItemsIndexList)
            }
            .setNegativeButton(R.string.wCancel) { _, _ -> dismiss() }

        // Create the AlertDialog object and return it
        return builder.create()
    }

}
