/*
 * A compound view that inflates its own layout and shows up to three of the most recent ideas as
 * buttons, each opening that idea's overview screen, under a title that can collapse the list.
 * Construction binds the child views, fills them once through loadIdeas and wires the toggle
 * button. The open or collapsed state is kept in the package-named preferences file under
 * KEY_SHOW_IDEAS: setIdeasVisibility reads it and toggleIdeas flips it. In the layout editor
 * preview all three buttons stay visible.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.idea.OverviewActivity

class LatestIdeasComponent(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Refreshed from preferences on every setIdeasVisibility call; defaults to true, so the list
     * starts open.
     */
    private var showIdeas: Boolean = true
    /**
     * Names longer than this are cut to the first 24 characters plus "...", so a 30-character name
     * shows as 27 characters.
     */
    private val nameMaxChar: Int = 24
    private val KEY_SHOW_IDEAS: String = "KEY_SHOW_IDEAS"

    private lateinit var layIdeasContent: LinearLayout
    private lateinit var layIdeasTitle: LinearLayout
    private lateinit var bToggleIdeas: ImageButton

    private lateinit var bLatestIdea1: Button

    private lateinit var bLatestIdea2: Button

    private lateinit var bLatestIdea3: Button

    init {
        // Attaching to this view makes the inflated children searchable by the findViewById calls
        // below.
        LayoutInflater.from(context).inflate(R.layout.latest_ideas_component, this, true)

        bLatestIdea1 = findViewById(R.id.bLatestIdea1)
        bLatestIdea2 = findViewById(R.id.bLatestIdea2)
        bLatestIdea3 = findViewById(R.id.bLatestIdea3)
        bToggleIdeas = findViewById(R.id.bToggleIdeas)
        layIdeasContent = findViewById(R.id.layIdeasContent)
        layIdeasTitle = findViewById(R.id.layIdeasTitle)

        // Must run after the lateinit bindings above, or the first access throws.
        loadIdeas()

        bToggleIdeas.setOnClickListener { _ ->
            toggleIdeas()
        }
    }

    /** Called again by the hosting screen on resume, so ideas created or changed meanwhile show. */
    fun loadIdeas() {
        // data
        val latestIdeas = Idea.getRecentIdeas(3)

        // show all buttons in the layout editor preview
        if (isInEditMode) {
            bLatestIdea1.visibility = View.VISIBLE
            bLatestIdea2.visibility = View.VISIBLE
            bLatestIdea3.visibility = View.VISIBLE
        } else {
            // Applies the saved preference first; an empty list then hides the content anyway, and
            // the title is shown only when at least one idea exists.
            setIdeasVisibility()
            if (latestIdeas.isNotEmpty()) {
                layIdeasTitle.visibility = View.VISIBLE
                loadIdeaButton(bLatestIdea1, latestIdeas[0])
            } else {
                hideIdeaButton(bLatestIdea1)
                layIdeasContent.visibility = View.GONE
                layIdeasTitle.visibility = View.GONE
            }
            // With two ideas, buttons 1 and 2 are filled and button 3 is hidden.
            if (latestIdeas.size > 1) {
                loadIdeaButton(bLatestIdea2, latestIdeas[1])
            } else {
                hideIdeaButton(bLatestIdea2)
            }
            if (latestIdeas.size > 2) {
                loadIdeaButton(bLatestIdea3, latestIdeas[2])
            } else {
                hideIdeaButton(bLatestIdea3)
            }
        }
    }

    private fun hideIdeaButton(button: Button?) {
        // Does nothing in the layout editor, so previews keep every button.
        if (!isInEditMode && button != null) {
            button.visibility = View.GONE
        }
    }

    private fun loadIdeaButton(button: Button?, idea: Idea?) {
        val name = idea?.name
        // A null name leaves the button text null.
        button?.text = if (name != null && name.length > nameMaxChar) "${name.substring(0, nameMaxChar)}..." else name
        button?.visibility = View.VISIBLE
        // Setting a new listener replaces the previous one, so a reload rebinds the button to its
        // current idea.
        button?.setOnClickListener {
            val intent = Intent(context, OverviewActivity::class.java)
            // The idea is captured by the listener; a null idea puts a null extra.
            intent.putExtra("ideaId", idea?.id)
            context?.startActivity(intent)
        }
    }

    private fun setIdeasVisibility() {
        // Reads the same file and key that toggleIdeas writes.
        showIdeas = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE).getBoolean(KEY_SHOW_IDEAS, true)
        if (showIdeas) {
            layIdeasContent.visibility = View.VISIBLE
            bToggleIdeas.setImageResource(R.drawable.baseline_expand_less_24)
        } else {
            // In the layout editor only the icon changes and the content stays visible.
            if (!isInEditMode) {
                layIdeasContent.visibility = View.GONE
            }
            bToggleIdeas.setImageResource(R.drawable.baseline_expand_more_24)
        }
    }

    private fun toggleIdeas() {
        val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        val oldValue = prefs.getBoolean(KEY_SHOW_IDEAS, true)
        // apply updates the in-memory preferences at once, so the following read already sees the
        // flipped value.
        prefs.edit().putBoolean(KEY_SHOW_IDEAS, !oldValue).apply()
        setIdeasVisibility()
    }
}
