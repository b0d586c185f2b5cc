/*
 * Carries the text used to filter the ideas list displayed.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class FilterIdeasEvent(
    val text: String,
)
