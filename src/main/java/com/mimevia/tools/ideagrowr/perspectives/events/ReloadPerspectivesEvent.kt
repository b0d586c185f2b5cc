package com.mimevia.tools.ideagrowr.perspectives.events

/**
 * Event to reload perspectives.
 */
class ReloadPerspectivesEvent
