package com.mimevia.tools.ideagrowr.notes.events

/** Carries the id of a linked idea. */
class IdeaLinkEvent(val ideaId: Long)
