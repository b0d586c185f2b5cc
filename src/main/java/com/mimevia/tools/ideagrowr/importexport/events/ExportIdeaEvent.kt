package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Progress (0 to 100) of exporting one idea.
 */
class ExportIdeaEvent(
    val progress: Int
)
