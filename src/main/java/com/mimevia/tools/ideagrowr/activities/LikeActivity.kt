package com.mimevia.tools.ideagrowr.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mimevia.tools.ideagrowr.R

/**
 * Screen with a single button that opens an email to send feedback about the app.
 */
class LikeActivity: AppCompatActivity(), View.OnClickListener{


    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }


    override fun onClick(v: View) {
        when (v.id) {
            //email me feedback
            R.id.bEmailFeedback -> {
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. If none is
                // installed, a toast says so.
                val intent = Intent(Intent.ACTION_SENDTO)
                val title = getString(R.string.mailLikeFeedback)
                val address = "feedback@mail.example"

                intent.data = Uri.parse("mailto:$address")
                intent.putExtra(Intent.EXTRA_SUBJECT, title)

                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like)

        setTitleAgain()

        findViewById<Button>(R.id.bEmailFeedback).setOnClickListener(this)

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_like, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId){
            //show info
            R.id.action_info -> {
                val intent = Intent(this, InfoActivity::class.java)
                startActivity(intent)
                true
            }
            //back to home
            android.R.id.home -> {
                // Starts a new MainActivity instead of navigating up, so this screen stays on the
                // back stack beneath it.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * Title of this activity
     *
     */
    private fun setTitleAgain() {
        // supportActionBar is null when the theme has no action bar, and the title is then left
        // unset.
        if (supportActionBar != null)
            supportActionBar!!.title = resources.getString(R.string.title_activity_like)
    }

}
