/*
 * Carries one name string related to exporting ideas, without further fields.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class ExportIdeasFeedbackEvent(
    val name: String
)
