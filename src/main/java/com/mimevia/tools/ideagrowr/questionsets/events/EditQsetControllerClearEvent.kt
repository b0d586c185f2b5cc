/*
 * Declares an empty class, so an instance carries nothing but its type.
 */
package com.mimevia.tools.ideagrowr.questionsets.events

class EditQsetControllerClearEvent
