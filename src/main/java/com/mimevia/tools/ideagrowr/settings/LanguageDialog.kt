/*
 * Offers a single-choice list of languages that shows the strings from
 * MyMethods.getLanguageStrings but stores the matching entry of MyMethods.languageLabels, so both
 * lists must stay in the same order. The current language from AppStatus is preselected by its
 * position. Picking an entry always saves it. The host's onLanguageChanged runs only when the pick
 * differs from the language held when the dialog was built.
 */
package com.mimevia.tools.ideagrowr.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.util.MyMethods

class LanguageDialog : DialogFragment() {

    interface SetLanguageDialogListener {
        fun onLanguageChanged()
    }

    private var listener: SetLanguageDialogListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // Instantiate the SetLanguageDialogListener so we can send events to the host
            listener = activity as SetLanguageDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement SetLanguageDialogListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val items = MyMethods.languageLabels
        val strings = context?.let { MyMethods.getLanguageStrings(it) }
        //retrieves last chosen index
        val chosenLanguage = AppStatus.getLanguage()
        // A position of -1 leaves no entry checked in the list.
        val chosenPosition = MyMethods.getIntForLanguage(items, chosenLanguage)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity?.getString(R.string.tvSettingsLanguageTitle))
            .setSingleChoiceItems(strings, chosenPosition)
            {
                _, which ->
                AppStatus.setLanguage(items[which])

                if (chosenLanguage != items[which]) listener?.onLanguageChanged()

                dismiss()
        }
        return builder.create()
    }

}
