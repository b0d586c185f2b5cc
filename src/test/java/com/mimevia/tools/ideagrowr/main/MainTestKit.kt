package com.mimevia.tools.ideagrowr.main

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import org.robolectric.Robolectric
import java.util.Date

/** Input for the main-screen tests: ideas typed into the create screen, or rows with set dates. */
object MainTestKit {

    /** Opens the create screen with the intent a button started, types the idea and saves it. */
    fun typeIdea(intent: Intent, name: String, description: String): CreateIdeaActivity {
        val screen = Robolectric.buildActivity(CreateIdeaActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.etNameIdea).setText(name)
        screen.findViewById<EditText>(R.id.etWhatIsIdea).setText(description)
        screen.findViewById<Button>(R.id.bGoToOverview).performClick()
        AppTestSupport.idle()
        return screen
    }

    /** An idea last changed at [changed] (ms), linked to the sets as the create screen links them. */
    fun idea(name: String, changed: Long): Idea {
        val idea = Idea(name, "About $name", Date(changed), Date(changed), "", 0)
        idea.save()
        Qset.addAllToIdea(idea)
        return idea
    }

    fun note(idea: Idea, text: String, changed: Long, type: String = "text", audio: String = "", picture: String = ""): Answer {
        val note = Answer(idea, text, Date(changed), Date(changed))
        note.type = type
        note.filename = audio
        note.pictureFilename = picture
        note.save()
        return note
    }
}
