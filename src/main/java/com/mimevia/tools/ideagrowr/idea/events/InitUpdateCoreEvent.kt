/*
 * Carries the id of the idea whose update-core editing should start.
 */
package com.mimevia.tools.ideagrowr.idea.events

class InitUpdateCoreEvent( val ideaId : Long)
