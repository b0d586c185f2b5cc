/*
 * Shows a dialog where the user types a tag or picks one from a filterable suggestion list, then
 * hands the cleaned tag to the hosting activity. onAttach stores the activity as the listener.
 * onCreateDialog builds the suggestions from the idea's hashtags and every idea's compact name. It
 * wires a tap on a suggestion into the text field, and each edit of that field into the adapter's
 * filter.
 */
package com.mimevia.tools.ideagrowr.note

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea

class AddTagDialog : DialogFragment() {

    private var listener: AddTagDialogListener? = null

    interface AddTagDialogListener {
        fun onTagAdded(tag: String)
    }


    @SuppressLint("SupportAnnotationUsage")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            listener = activity as AddTagDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement AddTagDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.layoutInflater
        val thisView = inflater?.inflate(R.layout.add_tag_dialog, null)

        // Get the views from the dialog
        val etTag = thisView?.findViewById<EditText>(R.id.etTag)
        val rvTags = thisView?.findViewById<RecyclerView>(R.id.rvTags)

        // Get the tag suggestions: the hashtags of this idea and the names of all ideas
        var allTags: MutableList<String>? = null
        // arguments?.getLong gives 0 when the key is absent, so ideaId is null only when no
        // arguments bundle was set; allTags then stays null and no adapter is attached.
        val ideaId = arguments?.getLong("ideaId")
        if (ideaId != null)
            allTags = Answer.getHashtags(ideaId)
        // Idea names are appended after the hashtags without removing duplicates, so a name that
        // is also a hashtag appears twice.
        if (allTags != null) {
            Idea.getAllIdeas().forEach { allTags.add(it.compactName) }
        }

        // Hide the recyclerview of tags if there are none
        if(allTags != null && allTags.isEmpty()) {
            rvTags?.visibility = View.GONE
        } else {
            // Create the adapter for the tags in the dialog
            if (allTags != null) {
                // Tapping a suggestion only fills the text field; the tag is sent only when OK is
                // pressed.
                val tagAdapter = TagsAdapter(allTags,
                        { tagString -> etTag?.setText(tagString) }
                )
                rvTags?.adapter = tagAdapter
                rvTags?.layoutManager = LinearLayoutManager(activity)
            }
        }

        // Update tag adapter on any change in the editText
        etTag?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            // Each keystroke refilters the suggestions; the safe cast skips this when no
            // TagsAdapter was attached.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (rvTags?.adapter as? TagsAdapter)?.filter?.filter(s)
            }

        })

        /* Create the dialog view */

        builder.setView(thisView)
                .setTitle("Select or type tag")
                .setPositiveButton("OK") { dialog, id ->
                    // Send the tag string back
                    val newTag = etTag?.text.toString().trim()
                    if (newTag.isNotBlank()) {
                        // Only one leading # is dropped and then every space becomes a hyphen, so
                        // "#my big idea" becomes "my-big-idea".
                        var cleanTag = if (newTag.startsWith("#")) newTag.drop(1) else newTag
                        cleanTag = cleanTag.replace(" ", "-")
                        listener?.onTagAdded(cleanTag)
                    } else {
                        // Blank or whitespace-only input closes the dialog without calling the
                        // listener.
                        dismiss()
                    }
                }
                .setNegativeButton("Cancel") {
                    dialog, id -> dismiss()
                }


        return builder.create()
    }
}
