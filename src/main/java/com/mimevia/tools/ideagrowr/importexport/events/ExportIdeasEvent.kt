package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Progress (0 to 100) of exporting all ideas.
 */
class ExportIdeasEvent(
    val progress: Int
)
