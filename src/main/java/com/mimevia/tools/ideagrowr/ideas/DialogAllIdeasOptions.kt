package com.mimevia.tools.ideagrowr.ideas

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

/**
 * Options menu for the idea list; the host activity must implement AllIdeasDialogListener, or
 * attaching fails with ClassCastException.
 */
class DialogAllIdeasOptions : DialogFragment()
{
    // Use this instance of the interface to deliver action events
    var mListener: AllIdeasDialogListener? = null

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    interface AllIdeasDialogListener
    {
        fun onSetCompact()
        fun onShowDescription()
    }

    // Override the Fragment.onAttach() method to instantiate the AllIdeasDialogListener
    override fun onAttach(activity: Activity)
    {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the AllIdeasDialogListener so we can send events to the host
            mListener = activity as AllIdeasDialogListener
        }
        catch (e: ClassCastException)
        {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement AllIdeasDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Use the Builder class for convenient dialog construction
        val options = arrayOfNulls<CharSequence>(2)
        // The click handler maps position 0 to onSetCompact and 1 to onShowDescription, so this
        // order must match it.
        options[0] = activity?.getString(R.string.optionDialogIdeaItemSize)
        options[1] = activity?.getString(R.string.optionDialogIdeaDescription)
        val builder = AlertDialog.Builder(activity)
        // Callbacks go through mListener, which stays null until onAttach succeeds; with no
        // listener a tap only closes the dialog.
        builder.setItems(options,
            DialogInterface.OnClickListener { _, which ->
                if (which == 0) { mListener?.onSetCompact() }
                else if (which == 1) { mListener?.onShowDescription() }
            }
        )
        return builder.create()
    }

}
