/*
 * Parses pasted plain text in one of two export layouts into in-memory ideas and saves them to the
 * database. A tap on the import button runs attemptImport, which picks the layout with
 * checkExportVersion, fills the shared importIdeas list and passes it to checkDoublesAndContinue.
 * That method opens a confirmation dialog. Accepting it calls checkAndCreateIdeasAndNotes, which
 * warns about names that are already stored, then createIdeasAndNotes writes every parsed idea
 * with its notes in one transaction and AllIdeasActivity opens. Cancelling any dialog empties
 * importIdeas, and each new attempt also clears it first.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.ActiveAndroid
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity

class ImportFromTextActivity : AppCompatActivity() {

    //strings
    private lateinit var wImportAll: String
    /**
     * Button labels and name prefixes for the dialogs, loaded once by setStrings before any dialog
     * can be built.
     */
    private lateinit var wCancel: String
    private lateinit var wFirst: String
    private lateinit var wLast: String

    //Handles
    private lateinit var etImport: EditText
    /**
     * Bound in viewHandles, which must run before setMyOnClickListeners reads this field.
     */
    private lateinit var bImport: Button

    //variables
    private val importIdeas = ArrayList<ImportIdea>()

    /**
     * Steps run in order: the layout must be set before view lookups, and strings and handles must
     * be ready before the click listener can start an import.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_from_text)
        setTitleAgain()
        setStrings()
        viewHandles()
        setMyOnClickListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_import_from_text, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.getItemId()) {
            // The settings item is consumed but does nothing.
            R.id.action_settings -> true
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Parses the edit text into importIdeas. Empty input only shows a toast. Otherwise the text is
     * parsed in the layout chosen by checkExportVersion, and a non-empty parse always ends in
     * checkDoublesAndContinue.
     */
    private fun attemptImport() {
        var resultText = etImport.text.toString()
        importIdeas.clear()

        if (resultText.isEmpty()) {
            val toastText = getString(R.string.toastImportPasteText)
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show()
        } else {
            if (checkExportVersion(resultText) == 1) {
                val notesText: String
                // Only the part before the first "NOTES" heading is parsed as ideas, and only the
                // part between the first and second heading is parsed as notes.
                if (resultText.contains("NOTES\n\n")) {
                    val pieces = resultText.split("NOTES\n\n")
                    resultText = pieces[0]
                    notesText = pieces[1]
                } else {
                    notesText = ""
                }


                val ideaStrings = resultText.split(">> ")
                // With no ">> " marker the split yields one piece, so no idea can be present.
                if (ideaStrings.size == 1) {
                    val toastText = getString(R.string.toastImportNoIdeasFound)
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show()
                } else {
                    for (line in ideaStrings) {

                        val idea = ImportIdea()
                        // Chunks without these markers are skipped. This includes the text before
                        // the first ">> ", unless that text happens to contain them.
                        if (line.contains("Changed: ") || line.contains("> ")) {
                            // Example: ">> Garden\n\nGrow herbs\nChanged: x\n\n> Water daily"
                            // gives name "Garden", description "Grow herbs" and notes ["> Water
                            // daily"], with the "> " prefix kept.
                            val bits = line.split("\n\n")
                            for (piece in bits) {

                                // Pieces are compared by value, so any piece whose text equals the
                                // first one is also treated as the name.
                                if (piece == bits[0]) {
                                    idea.name = bits[0]
                                } else if (!piece.startsWith("-----------------------")) {
                                    if (!piece.startsWith("> ")) {
                                        // Only the first plain paragraph becomes the description,
                                        // cut at its "Changed" line. Later plain paragraphs are
                                        // dropped.
                                        if (idea.descriptionIsSet == false) {
                                            idea.description = piece.split("\nChanged")[0]
                                            idea.descriptionIsSet = true
                                        }

                                    } else if (piece.startsWith("> Status") || piece.startsWith("> Will it be fun to work on?")) {
                                    } else {
                                        //normal answer, just from this point, begins with '> '
                                        idea.notes.add(piece)
                                    }
                                }//end else.

                            }//end for/each
                            importIdeas.add(idea)
                        }
                    }

                    // Each block starts with an idea name and ends its first line before
                    // "\nChanged". A name that matches no parsed idea leaves the note on a fresh
                    // ImportIdea that is never added, so that note is discarded.
                    for (notesString in notesText.split("> Note for: ")) {
                        val maybeDate = notesString.split("\nChanged")
                        var idea = ImportIdea()
                        if (maybeDate[0].isNotEmpty()) {
                            val name = maybeDate[0]
                            val foundIdea = importIdeas.firstOrNull { it.name == name }
                            if (foundIdea != null ) {
                                idea = foundIdea
                            }
                        }
                        if (maybeDate.size > 1) {
                            // The note text is taken to be the fifth line of the block; a block
                            // with fewer lines adds no note.
                            val line = notesString.split("\n").getOrNull(4)
                            if (line != null) idea.notes.add(line)
                        }
                    }
                    checkDoublesAndContinue(importIdeas)
                }//end else , if found.
            } else {

                // The second layout separates ideas with a line of 28 '=' characters. Chunks
                // without ">>> " are ignored.
                for (line in resultText.split("============================")) {
                    val idea = ImportIdea()
                    if (line.contains(">>> ")) {
                        if (!line.contains("----------------------------\nYOUR NOTES")) {
                            // Only the text between the first and second ">>> " is used. Trailing
                            // whitespace is trimmed so the last paragraph carries no blank tail.
                            val bits = line.split(">>> ")[1].trimEnd()
                            // First paragraph is the name, second the description, and any further
                            // paragraphs are notes. Example: "Garden\n\nGrow herbs\n\nBuy pots"
                            // gives notes ["Buy pots"].
                            val paragraphs = bits.split("\n\n")
                            for (piece in paragraphs) {
                                if (piece == paragraphs[0]) {
                                    idea.name = paragraphs[0]
                                }
                                if (paragraphs.size > 1) {
                                    if (piece == paragraphs[1]) {
                                        if (idea.descriptionIsSet == false) {
                                            idea.description = paragraphs[1]
                                            idea.descriptionIsSet = true
                                        }
                                    } else if (piece != paragraphs[0]) {
                                        idea.notes.add(piece)
                                    }
                                }


                            }
                        } else {
                            // The text after the "YOUR NOTES" marker holds extra notes. Its first
                            // blank-line-separated chunk is the rest of the heading line and is
                            // skipped below.
                            val bitsPlease = line.split("----------------------------\nYOUR NOTES")
                            val firstPart = bitsPlease[0]
                            val secondPart = bitsPlease[1]
                            val bits = firstPart.split(">>> ")[1].trimEnd()
                            val paragraphs = bits.split("\n\n")
                            for (piece in paragraphs) {
                                if (piece == paragraphs[0]) {
                                    idea.name = piece
                                }

                                if (paragraphs.size > 1) {
                                    if (piece == paragraphs[1]) {
                                        if (idea.descriptionIsSet == false) {
                                            idea.description = piece
                                            idea.descriptionIsSet = true
                                        }
                                    } else if (piece != paragraphs[0]) {
                                        idea.notes.add(piece)
                                    }
                                }
                            }

                            val notes = secondPart.split("\n\n")
                            val notesWithoutTitle = ArrayList<String>()
                            for (noteText in notes) {
                                // Removal is by value, so a note whose text equals the heading
                                // remainder is also skipped.
                                if (noteText != notes[0]) {
                                    notesWithoutTitle.add(noteText)
                                }

                            }
                            for (noteText in notesWithoutTitle) {
                                idea.notes.add(noteText)
                            }


                        }// end else contains NOTES
                        importIdeas.add(idea)

                    }// end if contains >>>


                }//end foreach
                checkDoublesAndContinue(importIdeas)
            }//end else, version = 2

        }//close else

    }//close function

    /**
     * Compares every imported name against every stored idea. A matching name and description also
     * clears uniqueInImportList. Any name match shows a warning whose positive button still
     * imports the whole list.
     */
    private fun checkAndCreateIdeasAndNotes() {
        //first check if not overwriting created ideas
        var conflictFound = false
        for (newIdea in importIdeas) {
            for (systemIdea in Idea.getAllIdeas()) {
                if (systemIdea.name == newIdea.name) {
                    //if both equal - mark as not unique
                    if (systemIdea.description == newIdea.description) {
                        newIdea.uniqueInImportList = false
                    }

                    conflictFound = true
                }
            }
        }
        if (conflictFound) {
            val builder = AlertDialog.Builder(this)
            val Message = getString(R.string.dialogImportMultipleIdeas)
            val Title = getString(R.string.dialogImportTitleMultipleIdeas)
            builder.setMessage(Message)
            builder.setTitle(Title)
            builder.setPositiveButton(wImportAll) { _, _ ->
                createIdeasAndNotes()
                goToAllIdeas()
            }
            builder.setNegativeButton(wCancel) { _, _ ->
                importIdeas.clear()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        } else {
            createIdeasAndNotes()
            goToAllIdeas()
        }
    }

    /**
     * Counts name matches for each entry against the whole list, including itself, so a counter
     * above 1 means a duplicate. Example: names A, B, A flag both A entries and set sameName to
     * "A". With several duplicated names, sameName holds the last one found.
     */
    private fun checkDoublesAndContinue(importIdeas: ArrayList<ImportIdea>) {
        var foundNonUniqueName = false
        var sameName = ""
        for (newIdea in importIdeas) {
            var counter = 0
            for (otherIdea in importIdeas) {
                if (newIdea.name == otherIdea.name) {
                    counter++
                    if (counter > 1) {
                        newIdea.uniqueInImportList = false
                        sameName = newIdea.name
                        foundNonUniqueName = true
                    }
                }
            }
        }
        if (foundNonUniqueName) {
            showDialogWithFeedbackDoubles(sameName)
        } else {
            showDialogWithFeedback()
        }
    }

    /**
     * Returns 2 when a '=' separator line is followed directly, or after one blank line, by ">>>".
     * Any other text is treated as layout 1.
     */
    private fun checkExportVersion(resultText: String): Int {
        return if (!resultText.contains("============================\n>>>")
            && !resultText.contains("============================\n\n>>>")
        ) 1 else 2
    }

    /**
     * All writes share one transaction. setTransactionSuccessful is reached only if the loop
     * finishes, and endTransaction in finally always closes the transaction, so a failure part way
     * through does not commit it.
     */
    private fun createIdeasAndNotes() {
        ActiveAndroid.beginTransaction()
        try {
            for (importIdea in importIdeas) {
                // Each idea is saved before it is attached to the Qsets and given answers, then
                // saved again afterwards.
                val idea = Idea(importIdea.name, importIdea.description)
                idea.save()

                //Append new idea to all Qsets
                Qset.addAllToIdea(idea)

                for (note in importIdea.notes) {
                    idea.addAnswer(note)
                }

                idea.save()

            }
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    private fun setStrings() {
        wImportAll = getString(R.string.wImportAll)
        wCancel = getString(R.string.wCancel)
        wFirst = getString(R.string.wFirst)
        wLast = getString(R.string.wLast)
    }


    /**
     * Shows the idea count with the first and last names. An empty list makes the else branch
     * throw; the exception is caught, so both names stay empty and the title shows 0.
     */
    private fun showDialogWithFeedback() {
        val numberOfFoundIdeas = importIdeas.size
        var lastName = ""
        var firstName = ""
        try {
            if (importIdeas.size > 0) {
                lastName = importIdeas[importIdeas.size - 1].name
                firstName = importIdeas[0].name
            } else {
                lastName = importIdeas[0].name
                firstName = importIdeas[0].name
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val builder = AlertDialog.Builder(this)
        //create window with 'import?' and button 'import'. Link to allIdeas screen
        val ideasFound = getString(R.string.dialogIdeasFound)
        val message = "$wFirst: $firstName\n$wLast: $lastName"

        builder.setMessage(message)
        builder.setTitle("$ideasFound ($numberOfFoundIdeas)")

        builder.setPositiveButton(wImportAll) { dialog, which ->
            checkAndCreateIdeasAndNotes()
        }

        builder.setNegativeButton(wCancel) { dialog, id ->
            importIdeas.clear()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    /**
     * Reached only when a duplicate exists, so the list holds at least two entries and both index
     * reads succeed. trimIndent strips the shared leading spaces from the message lines.
     */
    private fun showDialogWithFeedbackDoubles(sameName: String) {
        val numberOfFoundIdeas = importIdeas.size
        val firstName = importIdeas[0].name
        val lastName = importIdeas[importIdeas.size - 1].name

        val builder = AlertDialog.Builder(this)
        //create window with 'import?' and button 'import'. Link to allIdeas screen
        val message = """
            $wFirst: $firstName
            $wLast: $lastName
            ${getString(R.string.dialogSameNameIdea)}: $sameName
            """.trimIndent()

        val ideasFound = getString(R.string.dialogSameNameFound1) + " ($numberOfFoundIdeas). " + getString(R.string.dialogSameNameFound2)
        builder.setMessage(message)

        builder.setTitle(ideasFound)

        builder.setPositiveButton(wImportAll) { dialog, which ->
            checkAndCreateIdeasAndNotes()
        }

        builder.setNegativeButton(wCancel) { dialog, id ->
            importIdeas.clear()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    /**
     * Mutable holder filled field by field while parsing. descriptionIsSet lets the parsers keep
     * only the first description they find, and uniqueInImportList is cleared by the duplicate and
     * conflict checks.
     */
    inner class ImportIdea() {
        var name: String = ""
        var description: String = ""
        var uniqueInImportList = true
        var notes = ArrayList<String>()
        var descriptionIsSet = false

        constructor(name: String, description: String) : this() {
            this.name = name
            this.description = description
            descriptionIsSet = false
            uniqueInImportList = true
        }
    }

    private fun viewHandles() {
        bImport = findViewById<Button>(R.id.bImport)
        etImport = findViewById<EditText>(R.id.etImport)

    }

    /**
     * Opens the idea list after a completed import. This activity is not finished, so it stays on
     * the back stack.
     */
    private fun goToAllIdeas() {
        val intent = Intent(this, AllIdeasActivity::class.java)

        startActivity(intent)
    }

    private fun setMyOnClickListeners() {
        bImport.setOnClickListener {
            attemptImport()
        }

    }

    /**
     * Replaces the action bar title when an action bar exists; without one nothing happens.
     */
    private fun setTitleAgain() {
        val actionBar = supportActionBar
        actionBar?.title = resources.getString(R.string.title_activity_import)
    }
}
