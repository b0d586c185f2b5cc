/*
 * Shows a single-choice dialog that lists each date format from the optionsDateFormats array. Each
 * entry is labelled with today's local date rendered in that format, and the stored choice is
 * preselected. Picking an entry writes it to the default shared preferences under
 * dateFormatOption, tells the host activity through SetDateFormatDialogListener and closes the
 * dialog. The host must implement that interface, because onAttach casts to it before the dialog
 * is built.
 */
package com.mimevia.tools.ideagrowr.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.util.MyMethods

class DateFormatDialog: DialogFragment() {

    interface SetDateFormatDialogListener {
        fun onDateFormatChanged()
    }

    private var listener: SetDateFormatDialogListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // Instantiate the SetDateFormatDialogListener so we can send events to the host
            listener = activity as SetDateFormatDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement SetDateFormatDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val allDateFormats = resources.getStringArray(R.array.optionsDateFormats)
        val items = Array(allDateFormats.size){ "" }
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With nothing stored yet, the first format in the array counts as the current choice.
        val storedFormat = preferences.getString("dateFormatOption", allDateFormats[0])
        var chosenPosition = 0

        for (i in allDateFormats.indices)
        {
            val dateFormat = allDateFormats[i]

            val sampleDate = MyMethods.localDateInMilliseconds

            val generatedExampleText = MyMethods.getDateStringFromMilliseconds(sampleDate, dateFormat)
            items[i] = generatedExampleText

            // If the stored format matches no entry, position 0 stays checked; if it matches
            // several entries, the last one wins.
            if (allDateFormats[i] == storedFormat) chosenPosition = i
        }



        val builder = AlertDialog.Builder(activity)
        builder.setTitle("${activity?.getString(R.string.tvSettingsPresentation)}: ${activity?.getString(R.string.bSettingsDateFormat)}")
            .setSingleChoiceItems(items, chosenPosition)
            {
                _, which ->

                val newFormat = allDateFormats[which]
                // apply() updates the in-memory preferences at once, so the host's callback right
                // after can already read the new format.
                preferences.edit().putString("dateFormatOption", newFormat).apply()

                listener?.onDateFormatChanged()
                dismiss()
            }

        return builder.create()
    }


}
