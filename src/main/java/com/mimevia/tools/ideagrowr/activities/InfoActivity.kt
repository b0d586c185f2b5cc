/*
 * Sets the info layout and the action bar title, and answers the Up button by starting
 * MainActivity.
 */
package com.mimevia.tools.ideagrowr.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.mimevia.tools.ideagrowr.R

/**
 * Screen with a short information text about the app, opened from the Info menu item.
 */
class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        // The title comes from R.string.title_activity_info rather than from the manifest label.
        setTitleAgain()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            //back to home
            android.R.id.home -> {
                // Up starts MainActivity with a plain intent instead of finishing this screen, and
                // returning true marks the item as handled.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun setTitleAgain() {
        // The safe call leaves the title unset when the theme gives the activity no action bar.
        supportActionBar?.title = resources.getString(R.string.title_activity_info)
    }

}
