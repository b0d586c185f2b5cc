/*
 * Carries the perspective views, idea id, and edited name and description to be saved, plus a flag
 * telling whether anything changed.
 */
package com.mimevia.tools.ideagrowr.idea.events

import com.mimevia.tools.ideagrowr.perspectives.SetPerspectiveView
import java.util.ArrayList

class SaveUpdateCoreEvent(val setPerspectiveViews : java.util.ArrayList<SetPerspectiveView>, val ideaId: Long, val ideaName : String, val ideaDescription: String, val isSomethingChanged : Boolean) { }
