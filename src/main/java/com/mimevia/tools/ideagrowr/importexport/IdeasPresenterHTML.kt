/*
 * Builds a zipped export of ideas that can be browsed in a web browser. Idea records and every
 * question set are first copied inside database transactions into plain holder objects; those
 * holders then feed a README, an index page, one HTML page per idea and a Gson JSON dump, all
 * written to a temp folder under the context's cache directory. The media files that notes point
 * to are added, and everything is zipped into a zips folder. makeIdeasPresentation stores _context
 * first, because the folder and string-resource helpers read it, and it posts a progress event
 * over EventBus after each stage. Index links and page file names both come from getIdeaPageUrl
 * with the same running number, so they always match.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.content.Context
import android.util.Log
import com.activeandroid.ActiveAndroid
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaEvent
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeasEvent
import com.mimevia.tools.ideagrowr.util.Compress
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale

/**
 * Stateful between calls: _context is replaced by each makeIdeasPresentation call and then read by
 * clearPresentationCache and the HTML helpers.
 */
class IdeasPresenterHTML: IdeasPresenter {

    private val README_FILENAME = "README.txt"
    /**
     * Used both as the written file name and as the back-link target inside every idea page, so
     * those links resolve within the same folder.
     */
    private val INDEX_FILENAME = "index.html"
    private val ZIP_FILES_FOLDER = "zips"
    /**
     * Scratch folder whose files are overwritten on every export, because each fixed name is
     * reused and written in non-append mode.
     */
    private val TEMP_FILES_FOLDER = "temp"


    /**
     *      ****     MAIN CONTROL FUNCTIONS      ****
     */


    override fun makeIdeaPresentation(context: Context?, idea: Idea, totalRequiredProgressSteps: Int, fileNameBase: String): File {

        // Wrapping the idea in a one-element list reuses the multi-idea path; forAll false selects
        // ExportIdeaEvent and adds the idea name to the zip name.
        val allIdeas = ArrayList<Idea>()
        allIdeas.add(idea)

        return this.makeIdeasPresentation(context, allIdeas, totalRequiredProgressSteps, fileNameBase, false)
    }

    override fun makeIdeasPresentation(context: Context?, allIdeas: List<Idea>, totalRequiredProgressSteps: Int, fileNameBase: String, forAll: Boolean): File {

        // Must run before the first getFile call, because getFolderInCacheFolder resolves the
        // cache directory through this field.
        this._context = context
        // The total progress is split into nine equal steps
        val progressStepsToReach = totalRequiredProgressSteps / 9
        var progressAlreadyDone = 0
        var updatedProgress = progressAlreadyDone

        // Progressbar
        progressAlreadyDone = progressTheBar(progressAlreadyDone, progressStepsToReach, forAll)

        // The only step that reads Idea records; everything after works on the IdeaForJson copies.
        val allJsonReadyIdeas: ArrayList<IdeaForJson> = makeIdeaForJsonObjects(allIdeas)
        // Progressbar
        updatedProgress = progressAlreadyDone
        progressAlreadyDone = progressTheBar(updatedProgress, progressStepsToReach, forAll)

        // All sets are copied, not just those the ideas use, so any relatedQuestion id can be
        // resolved on the pages and in the JSON.
        val allJsonReadySets: ArrayList<SetForJson> = makeSetsForJsonObjects()

        // A single idea export gets the idea's name in the zip file name
        val fileNameBaseWithLabel = if (!forAll) {
            // first() throws NoSuchElementException on an empty list; the single-idea path always
            // passes one element.
            val firstIdeaName = allIdeas.first().name
            // makeUrlSafe shortens the label to at most ten characters, e.g. "My Idea" becomes
            // "my_idea".
            fileNameBase + "_" + makeUrlSafe(firstIdeaName)
        } else {
            fileNameBase
        }
        val zipFileName = createZipFileName(fileNameBaseWithLabel)
        // Only builds the path and makes sure the zips folder exists; the archive itself is
        // written by Compress.
        val zipFullPath = getFile(ZIP_FILES_FOLDER, zipFileName)

        // Media paths come first, so they precede the generated files in the array handed to
        // Compress.
        val filesForZipFile = getAllFilesFromAllIdeas(allJsonReadyIdeas)

        // Progressbar
        updatedProgress = progressAlreadyDone
        progressAlreadyDone = progressTheBar(updatedProgress, progressStepsToReach, forAll)

        // Each create helper writes into the temp folder and returns the absolute path that is
        // added to the zip list.
        filesForZipFile.add(createReadmeFile())
        filesForZipFile.add(createIndexHTML(allJsonReadyIdeas, 1))

        // Progressbar
        updatedProgress = progressAlreadyDone
        progressAlreadyDone = progressTheBar(updatedProgress, progressStepsToReach, forAll)

        // Pages are numbered from 1 in list order, the same numbering the index used, so index
        // links point to these files.
        filesForZipFile.addAll(createIdeaHTMLFiles(allJsonReadyIdeas, allJsonReadySets, 1))

        // Progressbar
        updatedProgress = progressAlreadyDone
        progressAlreadyDone = progressTheBar(updatedProgress, progressStepsToReach, forAll)

        filesForZipFile.add(getIdeasJsonFile(allJsonReadyIdeas, allJsonReadySets, 1))

        // Progressbar
        updatedProgress = progressAlreadyDone
        progressAlreadyDone = progressTheBar(updatedProgress, progressStepsToReach, forAll)

        val files = filesForZipFile.toTypedArray()
        val zipper = Compress(files, zipFullPath.toString())
        // Compress continues the progress count from the stages above, using the same step size
        // and event type.
        zipper.zip(progressAlreadyDone, progressStepsToReach, forAll)

        // The caller receives the zip location inside the cache; it is removed only by
        // clearPresentationCache.
        return zipFullPath
    }

    private fun createZipFileName(fileNameBase: String): String {

        // Appending the time to the second keeps repeated exports of the same ideas from
        // overwriting each other.
        val returnValue = fileNameBase + "-" + getCurrentDateText() + ".zip"

        return returnValue
    }

    private fun getCurrentDateText(): String {
        // Uses only dashes and an underscore between the parts, so the stamp adds no spaces or
        // colons to the file name; the formatter uses the device's default locale.
        val formatter = SimpleDateFormat("yyy-MM-dd_HH-mm-ss")
        val returnDateString = formatter.format(Date(System.currentTimeMillis()))

        return returnDateString
    }


    /**
     *      ****     PREP NECESSARY FILES FUNCTIONS      ****
     */


    private fun getReadmeContent(): String {
        // Refers to INDEX_FILENAME so the README names the same file that createIndexHTML writes.
        val returnText = "Open " + INDEX_FILENAME + " to view your ideas. "+
                "Audio might not work in all browsers. "+
                "Send your feedback to feedback@mail.example"

        return returnText
    }

    private fun createReadmeFile(): String {
        // A fixed name means each export overwrites the previous README in the temp folder.
        val readmeFile = getFile(TEMP_FILES_FOLDER, README_FILENAME)
        val content = getReadmeContent()
        writeContentToFile(content, readmeFile)

        return readmeFile.absolutePath
    }

    /**
     * getFolderInCacheFolder calls mkdirs before returning, so each folder is created, if missing,
     * and then deleted recursively; it depends on _context having been set by an earlier export.
     */
    override fun clearPresentationCache() {
        val tempCacheFolder = getFolderInCacheFolder(TEMP_FILES_FOLDER)
        deleteDir(tempCacheFolder)
        val zipCacheFolder = getFolderInCacheFolder(ZIP_FILES_FOLDER)
        deleteDir(zipCacheFolder)
    }

    private fun createIndexHTML(allIdeas: ArrayList<IdeaForJson>, exportVersion: Int): String {

        // Fixed name, so the back links in the idea pages always find it.
        val indexFile = getFile(TEMP_FILES_FOLDER, INDEX_FILENAME)
        val content = getIndexContent(allIdeas, exportVersion)
        writeContentToFile(content, indexFile)

        return indexFile.absolutePath
    }

    private fun getAllFilesFromAllIdeas(allIdeas: ArrayList<IdeaForJson>): ArrayList<String> {
        var filesList = ArrayList<String>()

        for (idea in allIdeas) {
            // addIdeaFilesToFilesList appends to the list it is given and returns that same list,
            // so the reassignment keeps the same object.
            filesList = this.addIdeaFilesToFilesList(idea, filesList)
        }

        return filesList
    }

    private fun getIdeasJsonFile(allJsonReadyIdeas: ArrayList<IdeaForJson>, allJsonReadySets: ArrayList<SetForJson>, exportVersion: Int): String {
        val fileContent = getJsonContent(allJsonReadyIdeas, allJsonReadySets, exportVersion)
        // JSON_FILENAME lives in the companion object, so code outside this class can refer to the
        // same name.
        val jsonFile = getFile(TEMP_FILES_FOLDER, JSON_FILENAME)
        writeContentToFile(fileContent, jsonFile)

        return jsonFile.absolutePath
    }

    private fun getJsonContent(allJsonReadyIdeas: ArrayList<IdeaForJson>, allJsonReadySets: ArrayList<SetForJson>, exportVersion: Int): String {

        // One export collection is wrapped in a list, so the JSON top level is an array holding
        // one object with typeVersion, exportDate in milliseconds, ideas and sets.
        val exportCollection = CollectionForJson(exportVersion, System.currentTimeMillis(), allJsonReadyIdeas, allJsonReadySets)
        val allIdeasCollection: ArrayList<CollectionForJson> = ArrayList()
        allIdeasCollection.add(exportCollection)
        val gson = Gson()
        // The anonymous TypeToken subclass carries the generic list type to Gson at runtime, which
        // a plain class reference would not.
        val listType = object : TypeToken<ArrayList<CollectionForJson>>() {

        }.type

        return gson.toJson(allIdeasCollection, listType)
    }

    private fun createIdeaHTMLFiles(allIdeas: ArrayList<IdeaForJson>, allJsonReadySets: ArrayList<SetForJson>, exportVersion: Int): ArrayList<String> {

        val fileNames = ArrayList<String>()

        // Starts at 1 to match ideaCount in getIndexContent; if either count changed alone, index
        // links would point to missing files.
        var ideaNumber = 1
        for (idea in allIdeas) {
            val fileName = createIdeaHTMLFile(idea, allJsonReadySets, exportVersion, ideaNumber)
            fileNames.add(fileName)
            ideaNumber++
        }

        return fileNames
    }
    
    private fun createIdeaHTMLFile(idea: IdeaForJson, allJsonReadySets: ArrayList<SetForJson>, exportVersion: Int, ideaNumber: Int): String {

        // Also serves as the link target written into the index, so both must be built by this
        // same call.
        val fileName = getIdeaPageUrl(idea, ideaNumber)
        val ideaFile = getFile(TEMP_FILES_FOLDER, fileName)
        val content = getIdeaHTMLContent(idea, allJsonReadySets, exportVersion)
        writeContentToFile(content, ideaFile)

        return ideaFile.absolutePath
    }

    private fun writeContentToFile(content: String, file: File) {

        try {
            // append is false, so an older file of the same name is replaced, and use closes the
            // writer even when write throws.
            FileWriter(file, false).use { fileWriter -> fileWriter.write(content) }
        } catch (e: IOException) {
            // An IOException is only printed; the caller still gets the path and adds it to the
            // zip list.
            e.printStackTrace()
        }
    }

    private fun addIdeaFilesToFilesList(idea: IdeaForJson, filesList: ArrayList<String>): ArrayList<String> {

        val thisIdeaAnswers = idea.ideaAnswers
        val allIdeaNotes = ArrayList<AnswerForJson>()

        for (answer in thisIdeaAnswers) {
            // -1 is the marker makeAnswersForJsonObject gives answers with no related question,
            // meaning notes.
            if (answer.relatedQuestion == -1L) {
                allIdeaNotes.add(answer)
            }
        }

        for (note in allIdeaNotes) {
            // Only these three type strings carry media; notes of any other type add no files.
            when (note.type) {
                "picture" -> {
                    // makeAnswersForJsonObject turns a missing file name into "", so an empty
                    // check is enough to skip it.
                    if (note.pictureFilename.isNotEmpty()) {
                        filesList.add(note.pictureFilename)
                    }
                }
                "picture audio" -> {
                    if (note.pictureFilename.isNotEmpty()) {
                        filesList.add(note.pictureFilename)
                    }
                    if (note.audioFilename.isNotEmpty()) {
                        filesList.add(note.audioFilename)
                    }
                }
                "audio" -> {
                    if (note.audioFilename.isNotEmpty()) {
                        filesList.add(note.audioFilename)
                    }
                }
            }
        }

        return filesList
    }

    /**
     * Set only by makeIdeasPresentation; a null value leaves File with no parent, so folder names
     * would resolve as relative paths.
     */
    private var _context: Context? = null
    /**
     * Creates the folder but not the file; the file appears when writeContentToFile runs.
     */
    private fun getFile(folderName: String, fileName: String): File {

        val folder = getFolderInCacheFolder(folderName)

        return File(folder, fileName)
    }

    private fun getFolderInCacheFolder(folderName: String): File {
        // Reads cacheDir through the stored context at every call.
        val folder = File(_context?.cacheDir, folderName)

        if (folder.isDirectory) {
            Log.e(TAG, "Directory " + ZIP_FILES_FOLDER + " exists")
        } else {
            Log.e(TAG, "Directory " + folderName + " does not exist. file.getAbsolutePath(): " + folder.absolutePath)
        }

        // mkdirs runs on every lookup; whatever it returns, the folder File is handed back
        // unchanged.
        val wasSuccessful = folder.mkdirs()
        if (!wasSuccessful) {
            Log.e(TAG, "Directory not created.")
        }

        return folder
    }


    /**
     *      ****     HTML CONSTRUCTION FUNCTIONS      ****
     */


    //  *** FOR MAIN INDEX.HTML FILE


    private fun getIndexContent(allIdeas: ArrayList<IdeaForJson>, exportVersion: Int): String {

        // The header opens the content div and the footer closes it, so entries must be appended
        // between the two.
        var string = getIndexHeaderHTML(exportVersion)
        var ideaCount = 1
        for (idea in allIdeas) {
            // ideaCount must advance in step with createIdeaHTMLFiles, which numbers the same list
            // from 1.
            string = string + createIdeaIndexHTML(idea, ideaCount)
            ideaCount++
        }
        val indexFooterHTML = getFooterHTML()
        string = string + indexFooterHTML

        return string
    }

    private fun getIndexHeaderHTML(exportVersion: Int): String {

        // The export date shown in the HTML comment comes from MyMethods, not from the timestamp
        // in the zip name.
        val currentDateStr = MyMethods.localeDate

        // The page heading uses _context!!, so building the index throws if no context was stored.
        return "<html>\n" +
                "<head>\n" +
                "<!-- File created by Idea Growr app -->\n" +
                "<!-- Export type version: " + exportVersion + " -->\n" +
                "<!-- Export date: " + currentDateStr + " -->\n" +
                "<!-- Looking at the source code and love to give some feedback? feedback@mail.example :) -->\n" +
                "    <title>My Idea Growr ideas</title>\n" +
                "    <style type=\"text/css\"> \n" +
                "        #page-container {\n" +
                "            font-family: verdana;\n" +
                "            padding: 20px;\n" +
                "            padding-left:40px;\n" +
                "        }\n" +
                "\n" +
                "        h1, h3 {\n" +
                "            padding-top:0px;\n" +
                "            margin-top:0px;\n" +
                "        }\n" +
                "\n" +
                "        hr {\n" +
                "            display: block;\n" +
                "            clear: both;\n" +
                "            height: 1px;\n" +
                "            max-width: 940;\n" +
                "            border: 0;\n" +
                "            border-top: 1px solid #ccc;\n" +
                "            margin: 1em 0;\n" +
                "            padding: 0; \n" +
                "        }\n" +
                "\n" +
                "        #content {\n" +
                "           max-width: 980px; \n" +
                "        }\n" +
                "\n" +
                "        #footer {\n" +
                "            padding: 5px;\n" +
                "            margin-bottom:0px;\n" +
                "            font-size:0.8em;\n" +
                "            color:#999999;\n" +
                "        }\n" +
                "\n" +
                "        div#footer a:link { color: #555566; }\n" +
                "        div#footer a:visited { color: #665566; }\n" +
                "        div#footer a:hover { color: #222233; }\n" +
                "        div#footer a:active { color: #000011; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"page-container\">\n" +
                "<h1>" + _context!!.getString(R.string.bMainAllIdeas) + " </h1>\n" +
                "<h3></h3> \n" +
                "<div id=\"content\">\n"
    }

    private fun createIdeaIndexHTML(idea: IdeaForJson, ideaCount: Int): String {
        val stringBuilder = StringBuilder("<p>\n")

        // Only the exact highlight value "star" adds a bold star glyph before the name; any other
        // value shows nothing.
        if (idea.highlight == "star") {
            stringBuilder.append("<b>&#9733;</b>")
        }

        // The link target is the same name createIdeaHTMLFile uses for this number, so it resolves
        // within the zip.
        stringBuilder.append("<b><a href='").append(getIdeaPageUrl(idea, ideaCount)).append("'>")
                .append(idea.ideaName).
                append("</a></b><br />\n")

        val notesCount = countNotesFromIdea(idea)
        // Ideas without notes show no count line at all, not "0 notes".
        if (notesCount > 0) {
            stringBuilder.append(notesCount.toString()).append(" notes<br />\n")
        }

        stringBuilder.append("</p>\n")

        return stringBuilder.toString()
    }


    //  *** FOR INDIVIDUAL IDEA FILES


    private fun getIdeaHTMLContent(idea: IdeaForJson, allJsonReadySets: ArrayList<SetForJson>, exportVersion: Int): String {

        val headerHTML = getIdeaHeaderHTML(exportVersion, idea)
        val mainPartHTML = getIdeaMainContentHTML(idea, allJsonReadySets)
        val footerHTML = getFooterHTML()

        // Same three-part layout as the index, sharing getFooterHTML so both pages close their
        // markup the same way.
        return headerHTML + mainPartHTML + footerHTML
    }

    private fun getIdeaHeaderHTML(exportVersion: Int, idea: IdeaForJson): String {

        // Unlike the index header, this one puts the idea name into the page title and has no h1;
        // getIdeaMainInfoHTML adds the heading.
        val currentDateStr = MyMethods.localeDate

        return "<html>\n" +
                "<head>\n" +
                "<!-- File created by Idea Growr app -->\n" +
                "<!-- Export type version: " + exportVersion + " -->\n" +
                "<!-- Export date: " + currentDateStr + " -->\n" +
                "<!-- Looking at the source code and love to give some feedback? feedback@mail.example :) -->\n" +
                "    <title>Idea Growr idea: " + idea.ideaName + "</title>\n" +
                "    <style type=\"text/css\"> \n" +
                "        #page-container {\n" +
                "            font-family: verdana;\n" +
                "            padding: 20px;\n" +
                "            padding-left:40px;\n" +
                "        }\n" +
                "        h1, h3 {\n" +
                "            padding-top:8px;\n" +
                "            margin-top:0px;\n" +
                "        }\n" +
                "        hr {\n" +
                "            display: block;\n" +
                "            clear: both;\n" +
                "            height: 1px;\n" +
                "            max-width: 940;\n" +
                "            border: 0;\n" +
                "            border-top: 1px solid #ccc;\n" +
                "            margin: 1em 0;\n" +
                "            padding: 0; \n" +
                "        }\n" +
                "        #content {\n" +
                "           max-width: 980px; \n" +
                "     \n" +
                "        }\n" +
                "\n" +
                "        #footer {\n" +
                "            padding: 5px;\n" +
                "            margin-bottom:0px;\n" +
                "            font-size:0.8em;\n" +
                "            color:#999999;\n" +
                "        }\n" +
                "\n" +
                "        div#footer a:link { color: #555566; }\n" +
                "        div#footer a:visited { color: #665566; }\n" +
                "        div#footer a:hover { color: #222233; }\n" +
                "        div#footer a:active { color: #000011; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"page-container\">\n" +
                "\n" +
                "\n" +
                "<div id=\"content\">"
    }

    private fun getIdeaMainContentHTML(idea: IdeaForJson, allJsonReadySets: ArrayList<SetForJson>): String {
        var stringBuilder = StringBuilder()
        // A back link to the index page comes first, labelled with the same string resource as the
        // index heading.
        stringBuilder.append("<a href='").append(INDEX_FILENAME)
                .append("'>< ").append(_context?.getString(R.string.bMainAllIdeas))
                .append(" </a><br /><hr />\n").toString()

        stringBuilder = stringBuilder.append(getIdeaMainInfoHTML(idea))

        val answers = idea.ideaAnswers

        val answersNotNotes = ArrayList<AnswerForJson>()
        val notesOnly = ArrayList<AnswerForJson>()
        // Splits answers on the -1 marker: answers tied to a question go under their set, and
        // notes go to a separate section.
        for (answer in answers) {
            if (answer.relatedQuestion != -1L) {
                answersNotNotes.add(answer)
            } else {
                notesOnly.add(answer)
            }
        }
        if (answersNotNotes.isNotEmpty()) {
            val title = _context!!.getString(R.string.tvIdeaOverviewQuestions)
            stringBuilder = stringBuilder.append(getHeaderTitleHTML(title));

            stringBuilder = stringBuilder.append("<p>\n")
            val allSetsForIdea = findSetsWithAnswers(answersNotNotes, allJsonReadySets)
            val comparator = SetComparator()
            // Sets are shown in ascending setId order, not in the order the answers appear.
            Collections.sort(allSetsForIdea, comparator)

            for (set in allSetsForIdea) {
                // If resources are unavailable, the set heading and its answers are skipped
                // entirely.
                val resources = _context?.getResources()
                if (resources != null) {
                    // For app-provided sets, name must be the name of a string resource in the app
                    // package; getIdentifier gives 0 for an unknown name and getText then throws.
                    val setTitle = if (set.providedByApp) resources.getText(resources.getIdentifier(set.name, "string", _context?.getPackageName())) as String
                    else set.name
                    stringBuilder.append("<h3>").append(setTitle).append("</h3>\n")
                    stringBuilder = stringBuilder.append(getSetHTML(answersNotNotes, set, allJsonReadySets))
                }
            }
            stringBuilder.append("</p>\n")
        }

        if (notesOnly.isNotEmpty()) {
            // This heading is a fixed English literal, while the questions heading comes from a
            // string resource.
            stringBuilder = stringBuilder.append(getHeaderTitleHTML("Notes"))
            for (note in notesOnly) {
                stringBuilder = stringBuilder.append(getNoteHTML(note))
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Returns each set that owns at least one of the answers, once each, in the order first seen;
     * answers whose question is in no set are dropped.
     */
    private fun findSetsWithAnswers(allAnswers: ArrayList<AnswerForJson>, allJsonReadySets: ArrayList<SetForJson>): ArrayList<SetForJson> {
        val setsWithAnswers = ArrayList<SetForJson>()

        for (answer in allAnswers) {
            val setWithThisQuestion = getSetWithQuestion(answer.relatedQuestion, allJsonReadySets)

            // contains relies on equals, which for this plain class is identity; that works
            // because every lookup returns instances from the same list.
            if (setWithThisQuestion != null && !setsWithAnswers.contains(setWithThisQuestion)) {
                setsWithAnswers.add(setWithThisQuestion)
            }
        }

        return setsWithAnswers
    }

    /**
     * Orders sets by ascending Long setId; equal ids compare as 0.
     */
    class SetComparator : Comparator<SetForJson> {
        override fun compare(item1: SetForJson, item2: SetForJson): Int {
            val id1 = item1.setId
            val id2 = item2.setId

            return id1.compareTo(id2)
        }
    }

    /**
     * Scans every answer for each set, so the work grows with answers times sets times questions;
     * answers keep their original order within a set.
     */
    private fun getSetHTML(allAnswersNotNotes:  ArrayList<AnswerForJson>, set: SetForJson, allJsonReadySets: ArrayList<SetForJson>): String {
        val stringBuilder = StringBuilder()

        for (answer in allAnswersNotNotes) {
            val relatedQuestionId = answer.relatedQuestion
            val relatedQuestion = getQuestionForJsonFromId(relatedQuestionId, allJsonReadySets)
            val setWithThisQuestion = getSetWithQuestion(relatedQuestionId, allJsonReadySets)

            // set is compared by identity; answers with empty text are left out even when their
            // question belongs to the set.
            if (setWithThisQuestion != null && relatedQuestion != null && setWithThisQuestion == set && answer.text.isNotEmpty()) {
                val resources = _context?.getResources()
                // App-provided sets show the string resource named by questionLabel; user sets
                // show userQuestion directly.
                val questionText = if (setWithThisQuestion.providedByApp && resources != null) resources.getText(resources.getIdentifier(relatedQuestion.questionLabel, "string", _context?.getPackageName())) as String
                else relatedQuestion.userQuestion
                stringBuilder.append("<b>").append(questionText)
                        .append("</b><br />\n").toString()
                stringBuilder.append(answer.text).append("<br /><br />\n")
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Linear search over all sets and questions; returns the first question with this id, or null.
     */
    private fun getQuestionForJsonFromId(thisQuestion: Long, allJsonReadySets: ArrayList<SetForJson>): QuestionForJson? {

        for (set in allJsonReadySets) {
            val setQuestions = set.questions
            for (question in setQuestions) {
                val thisQuestionId = question.questionId
                if(thisQuestionId == thisQuestion) {
                    return question
                }
            }
        }

        return null
    }

    /**
     * If the same question id appears in several sets, the first set in list order wins.
     */
    private fun getSetWithQuestion(thisQuestionId: Long, allJsonReadySets: ArrayList<SetForJson>): SetForJson? {

        for (set in allJsonReadySets) {
            val setQuestions = set.questions
            for (question in setQuestions) {
                val thisQuestion = question.questionId
                if(thisQuestion == thisQuestionId) {
                    return set
                }
            }
        }

        return null
    }

    private fun getIdeaMainInfoHTML(idea: IdeaForJson): String {
        val stringBuilder = StringBuilder("<h1>").append(idea.ideaName).append("</h1>\n")

        // The pattern gives day, short month name and a two-digit year; the doubled quote prints
        // one literal apostrophe.
        stringBuilder.append("<i>").append(MyMethods.getDateStringFromMilliseconds(idea.dateCreated, "d MMM ''yy")).append("</i><br />\n")

        if (idea.description.isNotEmpty()) {
            stringBuilder.append("<p>\n").append(idea.description).append("</p>\n")
        }

        return stringBuilder.toString()
    }

    /**
     * Counts by the same -1 marker that addIdeaFilesToFilesList uses to pick note files.
     */
    private fun countNotesFromIdea(idea: IdeaForJson): Int {
        var notesCount = 0
        val answers = idea.ideaAnswers

        for (answer in answers) {
            if (answer.relatedQuestion == -1L) {
                notesCount++
            }
        }

        return notesCount
    }


    //  *** UNIVERSAL HTML CODE SNIPPETS


    private fun getNoteHTML(note: AnswerForJson): String {
        val stringBuilder = StringBuilder()
        // Notes show their last-changed date rather than their creation date, followed by the text
        // and any media.
        stringBuilder.append("<br /><b>").append(MyMethods.getDateStringFromMilliseconds(note.dateChanged, "d MMM ''yy")).append("</b><br />\n")
                .append(note.text).append("<br />\n")

        // Uses the same type strings as addIdeaFilesToFilesList, so every media file that is
        // referenced here was also added to the zip list.
        when (note.type) {
            "picture" -> {
                stringBuilder.append(getHTMLforPicturePart(note.pictureFilename))
            }
            "picture audio" -> {
                stringBuilder.append(getHTMLforPicturePart(note.pictureFilename))
                stringBuilder.append(getHTMLforAudioPart(note.audioFilename))
            }
            "audio" -> {
                stringBuilder.append(getHTMLforAudioPart(note.audioFilename))
            }
        }

        return stringBuilder.toString()
    }

    private fun getHTMLforAudioPart(filename: String): String {
        // Keeps only the base name and appends ".mp4"; e.g. "/a/b/rec.3gp" becomes "rec.mp4",
        // whatever the stored extension was.
        return "<audio src=\"" + getNameBaseFromFullPath(filename) + ".mp4\" controls preload=\"auto\" style=\"padding-top:10px\"></audio><br /><br />\n"
    }

    private fun getHTMLforPicturePart(pictureFilename: String): String {
        // Keeps only the last path segment, so the image is looked up next to the HTML page rather
        // than at its device path.
        return "<br /><img src='" + getNameFromFullPath(pictureFilename) + "' style=\"width:100%\" ><br /><br />\n"
    }

    private fun getHeaderTitleHTML(title: String): String {
        return "<h2>" + title + "</h2>\n"
    }

    private fun getFooterHTML(): String {
        // Closes the content div opened by both headers, then adds a footer and closes body and
        // html.
        return "</div>\n<hr />\n<div id=\"footer\">\nIdea Growr by <a href='http://www.author.example'>Jane Doe</a>. \n" +
                "Share <a href='https://social.example/sharehandle/'>@sharehandle</a>, " +
                "rate on <a href=\"https://play.google.com/store/apps/details?id=com.example.app\">Google Play</a>, " +
                "</div>\n</body>\n</html>"
    }

    private fun getNameFromFullPath(path: String): String {
        // An empty path returns "" at once instead of building a File from it.
        if (path.isEmpty()) {
            return ""
        } else {
            val file = File(path)
            return file.getName()
        }
    }

    private fun getNameBaseFromFullPath(path: String): String {
        var name = getNameFromFullPath(path)
        if (name.isNotEmpty()) {
            // Cut off everything from the last dot on
            val names = name.split(("\\.(?=[^\\.]+$)").toRegex())
            name = names[0]
        }
        return name
    }


    /**
     *      ****     PROGRESS FUNCTIONS      ****
     */


    private fun progressTheBar(alreadyProgressedBy: Int, progressSteps: Int, forMultipleIdeas: Boolean): Int {
        // Returns the running total, which the caller passes back in so every call moves the bar
        // one step further.
        val newProgressValue = alreadyProgressedBy + progressSteps

        // The flag only chooses the event class; both carry the same cumulative value.
        if (forMultipleIdeas) {
            val event = ExportIdeasEvent(newProgressValue)
            EventBus.getDefault().post(event)
        } else {
            val event = ExportIdeaEvent(newProgressValue)
            EventBus.getDefault().post(event)
        }

        return newProgressValue
    }


    /**
     *      ****     IdeaForJson HELPER CLASSES AND FUNCTIONS      ****
     */

    class CollectionForJson(val typeVersion: Int, val exportDate: Long, val ideas: ArrayList<IdeaForJson>, val sets: ArrayList<SetForJson>)
    /**
     * ideaAnswers holds both question answers and notes, told apart by relatedQuestion.
     */
    class IdeaForJson(val ideaAnswers: ArrayList<AnswerForJson>,
                      val ideaName: String, val description: String, val dateCreated: Long, val dateChanged: Long, val highlight: String, val status: Int)
    /**
     * providedByApp decides whether name and each questionLabel are read as resource names or
     * shown as stored text.
     */
    class SetForJson(val setId: Long, val name: String, val description: String, val providedByApp: Boolean, val isDefaultSet: Boolean, val questions: ArrayList<QuestionForJson>)
    /**
     * relatedQuestion is -1 for notes; both file names are "" when the answer has no such media,
     * and are full paths otherwise.
     */
    class AnswerForJson(val relatedQuestion: Long, val dateCreated: Long, val dateChanged: Long, val highlight: String, val type: String,
                        val text: String, val audioFilename: String, val audioFilesize: Int, val pictureFilename: String, val pictureFilesize: Int,
                        val width: Int, val height: Int)
    /**
     * questionLabel and hintLabel are resource names for app-provided sets; userQuestion and
     * userHint hold the text of user sets.
     */
    class QuestionForJson(val questionId: Long, val questionLabel: String, val hintLabel: String, val userQuestion: String, val userHint: String)


    private fun makeAnswersForJsonObject(idea: Idea): ArrayList<AnswerForJson> {
        val answers = idea.getAnswers()
        val answersForJson = ArrayList<AnswerForJson>()

        for (answer in answers) {
            val question = answer.getRelatedQuestion()
            // Notes have no related question
            val relatedQuestionId = if (question == null) -1L else question.id
            // Dates are stored as epoch milliseconds so Gson writes plain numbers.
            val dateCreated = answer.getDateCreated().time
            val dateChanged = answer.getDateChanged().time
            val highlight = answer.getHighlight()
            val type = answer.type
            val text = answer.text
            // A null stored name becomes "" rather than null, which later steps check with
            // isNotEmpty; otherwise FileUtils builds the current media path.
            val audioFilename = if (answer.filename == null) "" else FileUtils.getCurrentMediaFilePath(answer.filename)
            val audioFilesize = answer.filesize
            val pictureFilename = if (answer.pictureFilename == null) "" else FileUtils.getCurrentMediaFilePath(answer.pictureFilename)
            val pictureFilesize = answer.pictureFilesize
            val width = answer.width
            val height = answer.height

            val answerForJson = AnswerForJson(relatedQuestionId, dateCreated, dateChanged, highlight,
                    type, text, audioFilename, audioFilesize, pictureFilename, pictureFilesize, width, height)

            answersForJson.add(answerForJson)
        }

        return answersForJson
    }

    private fun makeIdeaForJsonObjects(allIdeas: List<Idea>): ArrayList<IdeaForJson> {
        val allIdeasReadyForJson = ArrayList<IdeaForJson>()

        // All ideas are read inside one transaction; it is marked successful only if the whole
        // loop finishes, and endTransaction runs in finally either way.
        ActiveAndroid.beginTransaction()
        try {
            for (idea in allIdeas) {
                val answersForJson = makeAnswersForJsonObject(idea)

                val name = idea.getName()
                val description = idea.getDescription()
                val dateCreated = idea.dateCreated.time
                val dateChanged = idea.dateChanged.time
                val highlight = idea.getHighlight()
                // Status is widened to Int for the JSON holder.
                val status = idea.getStatus().toInt()

                val ideaForJson = IdeaForJson(answersForJson, name, description, dateCreated, dateChanged, highlight, status)
                allIdeasReadyForJson.add(ideaForJson)
            }

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }

        return allIdeasReadyForJson
    }

    private fun makeSetsForJsonObjects(): ArrayList<SetForJson> {
        val listOfAllSetsReadyForJson = ArrayList<SetForJson>()

        // Same transaction pattern as makeIdeaForJsonObjects, so a failure partway still ends the
        // transaction.
        ActiveAndroid.beginTransaction()
        try {
            // Sets keep the order returned here in the JSON; the idea pages sort them by id
            // separately.
            val allSets = Qset.getAllByName()

            for (set in allSets) {
                val questions = set.getQuestions()

                val questionsForJson = ArrayList<QuestionForJson>()
                for (question in questions) {
                    // The database id becomes questionId, the key that answers' relatedQuestion
                    // values are matched against.
                    val questionId = question.id
                    val questionLabel = question.questionLabel
                    val hintLabel = question.hintLabel
                    val userQuestion = question.userQuestion
                    val userHint = question.userHint

                    val questionForJson = QuestionForJson(questionId, questionLabel, hintLabel, userQuestion, userHint)
                    questionsForJson.add(questionForJson)
                }

                val setId = set.id
                val name = set.getName()
                val description = set.getDescription()
                val providedByApp = set.getProvidedByApp()
                val isDefaultSet = set.getDefaultSet()

                val setForJson = SetForJson(setId, name, description, providedByApp, isDefaultSet, questionsForJson)
                listOfAllSetsReadyForJson.add(setForJson)
            }

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }

        return listOfAllSetsReadyForJson
    }


    /**
     *      ****     CLASS VARIABLES      ****
     */


    private val TAG = "IdeasPresenterHTML"

    companion object {
        /**
         * Caps the label from makeUrlSafe at ten characters to keep zip and page names short.
         */
        private val MAX_FILE_NAME_LENGTH = 10
        val JSON_FILENAME = "ig.json"

        // Strips accents and other characters that don't belong in a file name, and shortens the result
        private fun makeUrlSafe(text: String): String {
            // NFD splits accented letters into base letter plus combining mark, so removing
            // non-ASCII keeps the base: "Café Idée" becomes "Cafe Idee", then "cafe_idee".
            val normalizedText = Normalizer.normalize(text, Normalizer.Form.NFD)
            val asciiText = "[^\\p{ASCII}]".toRegex().replace(normalizedText, "").replace(" ", "_")
            // Only ASCII letters, digits, hyphen and underscore survive; a name with none of them
            // becomes "", leaving the number in getIdeaPageUrl as the only distinction.
            var safeText = "[^a-zA-Z0-9-_-]".toRegex().replace(asciiText, "").lowercase(Locale.ROOT)
            if (safeText.length > MAX_FILE_NAME_LENGTH) {
                safeText = safeText.substring(0, MAX_FILE_NAME_LENGTH)
            }
            return safeText
        }

        /**
         * Deletes children depth-first and returns false at the first failure, leaving the rest in
         * place; a plain file is simply deleted, and null returns true.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                if (children != null) {
                    for (child in children) {
                        val success = deleteDir(File(dir, child))
                        if (!success) {
                            return false
                        }
                    }
                }
            }
            // A directory can only be deleted once it is empty, which is why its children are
            // removed first.
            return dir?.delete() ?: true
        }

        @JvmStatic
        fun getIdeaPageUrl(idea: IdeaForJson, ideaNumber: Int): String {
            return "idea_" + ideaNumber + "_" + makeUrlSafe(idea.ideaName) + ".html"
        }
    }

}
