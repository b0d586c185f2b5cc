/*
 * Has no fields, so subscribers react to its type alone.
 */
package com.mimevia.tools.ideagrowr.idea.events

class UpdateCoreClearEvent() { }
