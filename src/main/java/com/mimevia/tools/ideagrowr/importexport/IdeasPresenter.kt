package com.mimevia.tools.ideagrowr.importexport

import android.content.Context
import com.mimevia.tools.ideagrowr.data.Idea
import java.io.File

/**
 * Interface for GUI presentation of ideas.
 */
interface IdeasPresenter {
    /**
     * Clear the cached presentation files.
     */
    fun clearPresentationCache()

    /**
     * Method to generate single idea file ready to be presented
     */
    fun makeIdeaPresentation(context: Context?, idea: Idea, totalRequiredProgressSteps: Int, fileNameBase: String): File

    /**
     * Method to generate multiple idea file ready to be presented
     */
    fun makeIdeasPresentation(context: Context?, allIdeas: List<Idea>, totalRequiredProgressSteps: Int, fileNameBase: String, forAll: Boolean = true): File
}
