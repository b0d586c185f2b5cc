/*
 * Carries the same views, idea id, name and description as SaveUpdateCoreEvent, without the
 * changed flag.
 */
package com.mimevia.tools.ideagrowr.idea.events

import com.mimevia.tools.ideagrowr.perspectives.SetPerspectiveView
import java.util.ArrayList

class StoreUpdateCoreContentEvent(val setPerspectiveViews : java.util.ArrayList<SetPerspectiveView>, val ideaId: Long, val ideaName : String, val ideaDescription: String) { }
