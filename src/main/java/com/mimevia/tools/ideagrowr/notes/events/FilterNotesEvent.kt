package com.mimevia.tools.ideagrowr.notes.events

/** Holds the text that is used to filter notes. */
class FilterNotesEvent(val text: String)
