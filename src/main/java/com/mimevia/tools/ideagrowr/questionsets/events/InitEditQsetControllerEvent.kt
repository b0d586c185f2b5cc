/*
 * Holds a mutable pair of ids, ideaId and qsetId, with no behavior.
 */
package com.mimevia.tools.ideagrowr.questionsets.events

class InitEditQsetControllerEvent(var ideaId: Long, var qsetId: Long) {

}
