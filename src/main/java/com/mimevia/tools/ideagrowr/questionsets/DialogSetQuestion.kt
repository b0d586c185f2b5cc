package com.mimevia.tools.ideagrowr.questionsets

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.ideagrowr.R

class DialogSetQuestion : DialogFragment() {

    /*
        Method for when the dialog is created.
        It reads the passed arguments, makes the following dialog, and makes sure
        everything is correctly connected.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Obtain passed variables
        val bundle = this.arguments!!
        // These keys must match the ones the caller puts in arguments. Missing keys read as 0,
        // false and null. With no arguments bundle at all, the line above throws.
        val questionPosition: Int = bundle.getInt("questionPosition")
        val isEditQuestion: Boolean = bundle.getBoolean("isEditQuestion")
        val questionText: String? = bundle.getString("questionText")

        // Dialog builder
        val builder = AlertDialog.Builder(activity)
        // Set title
        builder.setTitle(R.string.wYourQuestion)

        // Get the layout inflater
        val inflater = activity?.layoutInflater

        // Get the EditText view
        val dialogView = inflater?.inflate(R.layout.set_question_dialog, null)
        // The id spelling must match set_question_dialog as written. If it differs, the view is
        // null and every later use is skipped.
        val etNewQuestion = dialogView?.findViewById<EditText>(R.id.etSetQuesionInDialog)

        // Make sure the keyboard always shows up
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. That is why both
        // buttons and the focus listener hide it again. The cast throws if the dialog has no
        // activity.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        // Place the contents of the question edittext field in the dialog
        etNewQuestion?.setText(questionText)
        // This moves the cursor to the end of any prefilled text. With no text, the length is 0.
        etNewQuestion?.setSelection(etNewQuestion.text.length) // Place cursor at end

        // Save returns the text even if it is empty. The host decides what to do with it.
        builder
                .setView(dialogView)
                .setPositiveButton(R.string.wSave) { _, _ ->
                    val gotText: String = etNewQuestion?.text.toString()

                    // Place the resulting String into the question variable for the calling activity
                    mListener?.onDialogPositiveClick(gotText, isEditQuestion, questionPosition)

                    // Make sure that the soft keyboard is hidden
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    // Return to set creation, omit editText collection
                    dismiss()

                    // Make sure that the soft keyboard is hidden
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }

        // When the user changes focus away from the dialog, hide keyboard
        etNewQuestion?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Hide the soft keyboard from the interaction
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // This uses the EditText's window token, so only the keyboard opened for this
                // dialog is dismissed.
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        // Create the AlertDialog object
        return builder.create()
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    interface SetQuestionDialogListener {
        /**
         * When isUpdate is true, argumentPosition identifies the entry to replace. The text may be
         * empty.
         */
        fun onDialogPositiveClick(text: String, isUpdate: Boolean, argumentPosition: Int)
    }

    // Use this instance of the interface to deliver action events
    var mListener: SetQuestionDialogListener? = null

    // Override the Fragment.onAttach() method to instantiate the SetQuestionDialogListener
    override fun onAttach(activity: Activity) {
        // The host is checked at attach time. The error message names qDialogListener, not
        // SetQuestionDialogListener.
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SetQuestionDialogListener so we can send events to the host
            mListener = activity as SetQuestionDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement SetQuestionDialogListener"))
        }

    }
}
