/*
 * Carries the id of one idea in a read-only field.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class ToIdeaEvent(
    val ideaId: Long
)
