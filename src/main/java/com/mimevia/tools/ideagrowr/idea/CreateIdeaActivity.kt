package com.mimevia.tools.ideagrowr.idea

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.util.Track
import com.mimevia.tools.ideagrowr.widgets.CreateIdeaAllWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Form for a new idea. Unsaved name and description are kept in shared preferences on every pause
 * and restored in onCreate, so they survive rotation and leaving the screen.
 */
class CreateIdeaActivity: AppCompatActivity() {

    /**
     * Set to true only in valuesFromInputFields. Once true, every later onPause of this instance
     * clears the stored draft instead of writing it.
     */
    private var saving: Boolean = false

    private var nameFromEditText: String = ""
    private var descriptionFromEditText: String = ""

    private lateinit var etName: EditText
    private lateinit var etWhatIs: EditText

    private lateinit var bGoToOverview: Button

    private val defaultScope = CoroutineScope(Dispatchers.Default)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_idea)

        setTitleAgain()

        // Must run before anything below touches etName or etWhatIs, because lateinit fields throw
        // until assigned.
        viewHandles()

        //get shared preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        //show hint in edit text that this is your first idea
        val isFirstIdeaHint = preferences.getString("isFirstIdeaNotificationShown", "true") == "true"
        // The flag is stored as the string "true", not as a boolean. A missing key counts as
        // "true", so the hint shows until something else writes another value.
        if (isFirstIdeaHint)
            etWhatIs.hint = getString(R.string.tvCreateIdeaFirstIdea)

        //description
        val descPreference = preferences.getString("newIdeaDescription", "")
        val namePreference = preferences.getString("newIdeaName", "")

        // Restores the draft saved by onPause. With no draft these are empty strings.
        etWhatIs.setText(descPreference, TextView.BufferType.EDITABLE)
        etName.setText(namePreference, TextView.BufferType.EDITABLE)

        //save button
        bGoToOverview.setOnClickListener {
            //save this idea and go to its overview
            saveThisIdea()
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_create_idea, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        var toReturn = true

        // Every branch returns true except the fallback to super.
        when (item.itemId){
            //add a new idea
            R.id.action_saveIdea -> {
                //save idea and go to its overview
                saveThisIdea()
            }
            //back to home
            android.R.id.home -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                toReturn = super.onOptionsItemSelected(item)
            }
        }

        return toReturn
    }


    /**
     * Temporarily save idea's inputs to sharedPreferences when activity pauses
     */
    override fun onPause() {
        super.onPause()

        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

        //if creating an idea, don't keep inputs on saved
        //otherwise keep inputs in saved preference (for example when rotating screen)
        if (saving) {
            editor.putString("newIdeaDescription", "")
            editor.putString("newIdeaName", "")
        }
        else {
            // Only the description is cached in the field. The name is read straight from the
            // view.
            descriptionFromEditText = etWhatIs.text.toString()
            editor.putString("newIdeaDescription", descriptionFromEditText)
            editor.putString("newIdeaName", etName.text.toString())
        }

        // apply() writes asynchronously, so onPause does not block on disk.
        editor.apply()
    }


    /**
     * Title of this activity
     *
     */
    private fun setTitleAgain() {
        if (supportActionBar != null)
            supportActionBar!!.title = resources.getString(R.string.title_activity_create_idea)
    }


    /**
     * Let's create the idea!
     * And move to its overview
     *
     */
    private fun saveThisIdea() {

        //update widget
        val intent = Intent(this, CreateIdeaAllWidget::class.java)
        // Sends an update for every placed CreateIdeaAllWidget, so each one redraws with the new
        // idea.
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val awm = AppWidgetManager.getInstance(application)
        val ids = awm.getAppWidgetIds(ComponentName(application, CreateIdeaAllWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

        sendBroadcast(intent)

        val intentIdea: Intent = Intent(this, OverviewActivity::class.java)

        // Must run before the Idea is built. It fills both fields and sets saving.
        valuesFromInputFields()

        val idea = Idea(nameFromEditText, descriptionFromEditText)
        // Saved first so idea.id exists before the Qset links are made and the id is passed on.
        idea.save()

        //create link to all selected Qsets
        Qset.addAllToIdea(idea)

        //pass this idea to overview to start asking questions
        intentIdea.putExtra("ideaId", idea.id)

        // Tracking runs on the default dispatcher and is not awaited. defaultScope is not
        // cancelled when the activity ends.
        defaultScope.launch {
            Track.trackNewIdea(this@CreateIdeaActivity)
        }

        startActivity(intentIdea)
    }


    private fun valuesFromInputFields() {
        nameFromEditText = etName.text.toString()
        descriptionFromEditText = etWhatIs.text.toString()

        saving = true

        //if there is no name for this idea, use the description
        if (nameFromEditText == "")
            nameFromEditText =
                if (descriptionFromEditText == "")
                    "..."
                else {
                    //don't make it too long
                    if (descriptionFromEditText.length >= 16)
                        descriptionFromEditText.substring(0, 16) + "..."
                    else
                        descriptionFromEditText
                }
    }


    private fun viewHandles() {
        bGoToOverview = findViewById(R.id.bGoToOverview)
        etName = findViewById(R.id.etNameIdea)
        etWhatIs = findViewById(R.id.etWhatIsIdea)
    }

}
