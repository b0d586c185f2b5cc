/*
 * Runs the settings screen, whose buttons either open the default-sets, language and date-format
 * dialogs or start the screens for managing own question sets and perspectives. The activity
 * implements all three dialog callbacks, and each dialog casts its host to its interface when
 * attached. Choosing default sets rewrites every Qset's defaultSet flag, a language change
 * recreates the screen, and a date-format change refreshes the button label. The companion object
 * holds a file-name helper and a directory-deletion helper.
 */
package com.mimevia.tools.ideagrowr.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.activeandroid.ActiveAndroid
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.perspectives.ManageOwnPerspectivesActivity
import com.mimevia.tools.ideagrowr.questionsets.ManageOwnSetsActivity
import com.mimevia.tools.ideagrowr.util.MyMethods
import java.io.File

class SettingsActivity : AppCompatActivity(), DefaultSetsDialog.DefaultSetsDialogListener,
    LanguageDialog.SetLanguageDialogListener, DateFormatDialog.SetDateFormatDialogListener {

    private lateinit var setLanguageButton: Button
    private lateinit var manageDefaultsButton: Button
    private lateinit var manageOwnSetsButton: Button
    private lateinit var dateFormatButton: Button
    private lateinit var managePerspectivesButton: Button
    private var unzipProgressBar: ProgressBar? = null
    private val unzippedPath = "/unzipped/"

    // callback of the SetDefaultSets dialog
    override fun onDialogPositiveClick(selectedSets: ArrayList<Int>?) {
        // All saves run in one transaction; if a save throws, endTransaction in finally runs
        // without setTransactionSuccessful and the changes are rolled back.
        ActiveAndroid.beginTransaction()
        try {
            val allSets: MutableList<Qset> = Qset.getAllByName()
            // selectedSets holds positions in Qset.getAllByName() order, so both this and
            // DefaultSetsDialog must read the list in the same order.
            for ((counter, singleSet) in allSets.withIndex())
            {
                // Every set is rewritten, not just the changed ones: with three sets and positions
                // 0 and 2 selected, sets 0 and 2 get true and set 1 gets false.
                singleSet.defaultSet = selectedSets?.contains(counter)
                singleSet.save()
            }
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    private fun setMyOnClickListeners(){
        manageDefaultsButton.setOnClickListener { showDefaultSetsDialog() }
        manageOwnSetsButton.setOnClickListener { startActivity(Intent(this, ManageOwnSetsActivity::class.java)) }
        setLanguageButton.setOnClickListener { showLanguageDialog() }
        dateFormatButton.setOnClickListener { showDateFormatDialog() }
        managePerspectivesButton.setOnClickListener { startActivity(Intent(this, ManageOwnPerspectivesActivity::class.java)) }
    }

    private fun setViewFields(){
        setLanguageButton = findViewById(R.id.bSettingsSetLanguage)
        manageDefaultsButton = findViewById(R.id.bSettingsManageDefaults)
        manageOwnSetsButton = findViewById(R.id.bSettingsManageOwn)
        dateFormatButton = findViewById(R.id.bSettingsDateFormat)
        managePerspectivesButton = findViewById(R.id.bSettingsManageOwnPerspectives)
        unzipProgressBar = findViewById(R.id.pbUnzipping)
    }

    // callback of the SetLanguage dialog
    override fun onLanguageChanged() {
        // The new locale is applied, then the activity finishes and restarts with its own intent
        // so all its text is loaded again in that language.
        MyMethods.setCorrectLanguage(this)
        finish()
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitleAgain()
        // Views are bound first, since the listeners and the date label below use the lateinit
        // buttons.
        setViewFields()
        setMyOnClickListeners()
        updateDateFormatLabel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up button behaves like the back button.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // The locale is reapplied on every resume, so coming back from another screen keeps the
        // chosen language, and the language button then shows that language's display name.
        MyMethods.setCorrectLanguage(this)

        val chosenLanguage = AppStatus.getLanguage()
        val languageLabels = MyMethods.languageLabels
        val languageStrings = MyMethods.getLanguageStrings(this)

        val intForString = MyMethods.getIntForLanguage(languageLabels, chosenLanguage)
        // -1 means the stored language is not among the labels; the button then keeps its current
        // text.
        if (intForString != -1)
        {
            setLanguageButton.text = languageStrings[intForString]
        }


        super.onResume()
    }

    private fun setTitleAgain()
    {
        supportActionBar?.setTitle(resources.getString(R.string.title_activity_settings))
    }

    private fun showDefaultSetsDialog() {
        val dialogFragment: DialogFragment =
            DefaultSetsDialog()
        dialogFragment.show(supportFragmentManager, "defaultSetDialog")
    }

    private fun showDateFormatDialog() {
        val dialogFragment: DialogFragment =
            DateFormatDialog()
        dialogFragment.show(supportFragmentManager, "dateDialog")
    }

    private fun showLanguageDialog() {
        val dialogFragment: DialogFragment =
            LanguageDialog()
        dialogFragment.show(supportFragmentManager, "langDialog")
    }

    override fun onDateFormatChanged() {
        updateDateFormatLabel()
    }

    private fun updateDateFormatLabel(){
        val allDateFormats = resources.getStringArray(R.array.optionsDateFormats)
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Same key and default as DateFormatDialog, so the label matches the format preselected
        // there.
        val storedFormat = preferences.getString("dateFormatOption", allDateFormats[0])
        val sampleDate = MyMethods.localDateInMilliseconds
        val exampleText = if (storedFormat != null){
            MyMethods.getDateStringFromMilliseconds(sampleDate, storedFormat)
        }else null
        dateFormatButton.text = "${getString(R.string.bSettingsDateFormat)}: $exampleText"
    }

    companion object {
        /**
         * Swaps a trailing amr extension for mp4 and returns any other name unchanged, e.g.
         * memo.amr gives memo.mp4 while memo.wav stays memo.wav.
         */
        fun toMp4FileName(filename: String): String {
            var outputFile = filename
            var RawFileFormat = filename.substring(filename.length - 3)
            if (RawFileFormat == "amr") {
                outputFile = filename.substring(0, filename.length - 3)
                outputFile += "mp4"
            }
            return outputFile
        }

        /**
         * Deletes a directory's contents depth first, then the directory itself; a plain file is
         * deleted directly and null returns true. The first child that fails to delete stops the
         * walk and returns false, leaving the remaining entries in place.
         */
        fun deleteRecursively(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                if (children != null) {
                    for (i in children.indices) {
                        val success: Boolean = deleteRecursively(File(dir, children[i]))
                        if (!success) {
                            return false
                        }
                    }
                }
            }
            return dir?.delete() ?: true
        }
    }
}
