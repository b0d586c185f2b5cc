package com.mimevia.tools.ideagrowr.perspectives

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.ideagrowr.R

/**
 * Dialog for entering a new label or editing an existing one. The position, edit flag and current
 * text come from the fragment arguments under the keys below.
 */
class DialogSetLabel : DialogFragment() {
    var mListener: SetLabelnDialogListener? = null

    /**
     * Interface with functions to respond to user actions. Must be implemented by an activity so
     * this fragment has a way of reaching the activity.
     */
    interface SetLabelnDialogListener {
        fun onDialogPositiveClick(newLabel: String, isEdit: Boolean, labelPosition: Int)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            mListener = activity as SetLabelnDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement SetLabelnDialogListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // All three are null when no arguments were set. The positive button only reports back
        // when a position is present.
        val labelPosition = arguments?.getInt(ARG_LABEL_POSITION)
        val isEdit = arguments?.getBoolean(ARG_IS_EDIT_LABEL)
        val labelText = arguments?.getString(ARG_LABEL_TEXT)

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(activity?.getString(R.string.wYourLabel))


        // Get the layout inflater
        val inflater = activity?.layoutInflater

        val view: View? = inflater?.inflate(R.layout.set_label_dialog, null)
        val etLabel = view?.findViewById(R.id.etSetLabelInDialog) as EditText?

        // Show the keyboard for editing the label
        val dialogKbrd = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open as soon as the dialog is built, so the user can type right
        // away.
        dialogKbrd.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        etLabel?.setText(labelText)
        // Puts the cursor after any prefilled text. Empty or missing text gives position 0.
        etLabel?.setSelection(etLabel.text.length)

        // Set the layout for the dialog
        builder.setView(view)

        // Add the buttons
        builder.setPositiveButton(R.string.wSave, DialogInterface.OnClickListener { dialog, id ->
                    // Send the positive button event back to the host activity
                    if (labelPosition != null)
                        // A missing edit flag counts as false, so the label is treated as new.
                        mListener?.onDialogPositiveClick(etLabel?.text.toString(), isEdit == true, labelPosition)

                    // Hides the keyboard for the activity window once the dialog has closed.
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)})

                .setNegativeButton(R.string.wCancel, DialogInterface.OnClickListener { dialog, id ->
                    // Close the dialog
                    dismiss()
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                })

        // Hide the keyboard when the focus of the text field changes
        etLabel?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Closes the keyboard as soon as the field loses focus, so it does not stay open
                // behind the dialog.
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        return builder.create()
    }

    companion object {
        /**
         * Argument keys the caller must use when filling the bundle for this dialog.
         */
        const val ARG_LABEL_POSITION = "ARG_LABEL_POSITION"
        const val ARG_IS_EDIT_LABEL = "ARG_IS_EDIT_LABEL"
        const val ARG_LABEL_TEXT = "ARG_LABEL_TEXT"
    }
}
