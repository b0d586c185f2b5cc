/*
 * Empty class with no fields, used only by its type.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class StoreEvaluateContentEvent
