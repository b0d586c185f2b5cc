package com.mimevia.tools.ideagrowr.idea

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.widgets.CreateIdeaAllWidget

/**
 * Confirms and performs the permanent deletion of one idea and everything linked to it.
 */
class DeleteIdeaActivity: AppCompatActivity(), View.OnClickListener {

    private var ideaId: Long = 0
    private var ideaName: String = ""

    private var thisIdea: Idea? = null


    override fun onClick(v: View) {
        if (v.id == R.id.bDeleteIdeaForever) {

            //delete all answers - and files and pictures in them
            val allAnswers = Select().all().from(Answer::class.java).where("parentIdea = ?", thisIdea?.id).execute<Answer>()
            // All rows go in one transaction. An exception before setTransactionSuccessful rolls
            // back the database deletes. Dependent rows (answers, Qset links, perspective values)
            // are removed before the idea itself.
            ActiveAndroid.beginTransaction()
            try {
                for (answer in allAnswers) {
                    answer.clearFile()
                    answer.clearPicture()

                    Model.delete(Answer::class.java, answer.id)
                }

                //delete all links to idea to be deleted, in ideaQset
                Delete().from(IdeaQset::class.java).where("Idea = ?", thisIdea?.id).execute<Model>()

                //delete this idea's perspective values
                val thisIdeasPVs = IdeaPerspectiveValue.findByIdea(thisIdea)
                for (ideaPV in thisIdeasPVs) {
                    ideaPV.delete()
                }

                //delete this idea itself
                thisIdea?.delete()

                ActiveAndroid.setTransactionSuccessful()
            }
            finally {
                // In finally, so the transaction is always closed, even when a delete throws.
                ActiveAndroid.endTransaction()
            }

            //update widget
            val intent = Intent(this, CreateIdeaAllWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            val awm = AppWidgetManager.getInstance(application)
            val ids = awm.getAppWidgetIds(ComponentName(application, CreateIdeaAllWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

            sendBroadcast(intent)

            //start main activity - clearing stacks
            val intentBack = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP, if MainActivity is already in the stack, every activity above it is
            // finished. That includes this screen and any overview of the deleted idea.
            intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intentBack)

        }
        else if (v.id == R.id.bBackToOverview) {
            //get back to the idea in the overview, right where you left
            val intent =  Intent(this, OverviewActivity::class.java)
            // No flags here, so a new overview is pushed on top of this screen.
            intent.putExtra("ideaId", ideaId)
            startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_idea)

        setTitleAgain()

        // check if there is data handed over to copy
        val extras = intent.extras //getting extras handed over to this activity
        if (extras != null) {
            // getLong returns 0 when the key is missing, and 0 means "no idea" below. A missing
            // name turns into the text "null" through toString().
            ideaId = extras.getLong("ideaId")
            ideaName = extras.getString("ideaName").toString()
        }

        //read in entities from database
        thisIdea = Model.load(Idea::class.java, ideaId)

        //unable to find idea in database
        if (ideaId == 0L) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("toast", getString(R.string.toastNoIdeaFound))
            startActivity(intent)
        }
        else {
            findViewById<TextView>(R.id.tvCurrentIdea).text = ideaName

            findViewById<Button>(R.id.bDeleteIdeaForever).setOnClickListener(this)
            findViewById<Button>(R.id.bBackToOverview).setOnClickListener(this)
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_delete_idea, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId


        return if (id == android.R.id.home) {
            //get back to the idea in the overview, right where you left
            val intent =  Intent(this, OverviewActivity::class.java)
            intent.putExtra("ideaId", ideaId)
            // NEW_TASK plus CLEAR_TOP with finish() keeps this screen from staying under the
            // overview.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()

            true
        } else super.onOptionsItemSelected(item)

    }


    /**
     * Title of this activity
     */
    private fun setTitleAgain() {
        if (supportActionBar != null)
            supportActionBar!!.title = resources.getString(R.string.wDeleteIdea)
    }
}
