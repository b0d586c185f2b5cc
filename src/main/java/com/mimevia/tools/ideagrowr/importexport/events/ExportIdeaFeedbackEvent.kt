package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Carries the name of the file one idea was exported to.
 */
class ExportIdeaFeedbackEvent(
    val name: String
)
