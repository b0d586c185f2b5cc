/*
 * Carries a tapped idea's id and its label id for it.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class IdeaTappedEvent(
    val ideaId: Long,
    val labelIdForThisIdea: Long,
)
