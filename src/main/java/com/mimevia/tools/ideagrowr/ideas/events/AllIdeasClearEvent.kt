/*
 * Carries the first visible list position when all ideas are cleared.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class AllIdeasClearEvent(
    val firstVisiblePosition: Int
)
