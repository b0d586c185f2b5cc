/*
 * Carries the active option, whether editable, idea contents, perspective options and first
 * visible item.
 */
package com.mimevia.tools.ideagrowr.ideas.events

import com.mimevia.tools.ideagrowr.ideas.AllIdeasController

class ProvideAllIdeasContentEvent(
    val activeOption: Int,
    val activeOptionEditable: Boolean,
    val myAllIdeasContents: ArrayList<AllIdeasController.IdeaContent>,
    val myPerspectiveOptions: ArrayList<AllIdeasController.PerspectiveOption>,
    val firstVisibleItem: Int,
)
