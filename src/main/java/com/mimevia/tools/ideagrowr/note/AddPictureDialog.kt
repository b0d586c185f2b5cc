/*
 * Shows a two-entry list dialog for taking or selecting a picture and reports the tap to the
 * hosting activity. onAttach must store the activity as the listener before any item is tapped.
 */
package com.mimevia.tools.ideagrowr.note

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R

class AddPictureDialog: DialogFragment() {

    private var listener: AddPictureDialogListener? = null

    interface AddPictureDialogListener {
        fun onSelectPicture()
        fun onTakePicture()
    }


    @SuppressLint("SupportAnnotationUsage")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // A host activity that lacks the listener interface fails here, with a message naming
            // the activity, rather than later on a tap.
            listener = activity as AddPictureDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement AddPictureDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val options: Array<CharSequence> = arrayOf(getString(R.string.dialogOptionTakePicture), getString(R.string.dialogOptionSelectPicture))

        val builder = AlertDialog.Builder(activity)
        // which is the index into options, so 0 is take-picture and 1 is select-picture; the array
        // and these branches must keep the same order.
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> listener?.onTakePicture()
                1 -> listener?.onSelectPicture()
            }
        }

        return builder.create()
    }
}
