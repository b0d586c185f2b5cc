/*
 * Carries one selected position index for a chosen perspective option.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class PerspectiveSelectedEvent(
    val selectedPosition: Int
)
