/*
 * Shows a two-entry options list for the notes screen and forwards the chosen entry to the hosting
 * activity. The activity becomes the listener in onAttach, which throws if it does not implement
 * the interface.
 */
package com.mimevia.tools.ideagrowr.notes

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

class DialogAllNotesOptions: DialogFragment() {

    interface AllNotesDialogListener {
        fun onSetCompact()
        fun onSetImageSize()
    }

    var mListener: AllNotesDialogListener? = null


    @SuppressLint("SupportAnnotationUsage")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mListener = activity as AllNotesDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement AllNotesDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val options: Array<CharSequence?> = arrayOf(activity?.getString(R.string.optionDialogNoteSize), activity?.getString(R.string.optionDialogNotesImageSize))

        val builder = AlertDialog.Builder(activity)
        // which indexes options: 0 is the note-size entry and calls onSetCompact, 1 is the
        // image-size entry and calls onSetImageSize.
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> mListener?.onSetCompact()
                1 -> mListener?.onSetImageSize()
            }
        }

        return builder.create()
    }
}
