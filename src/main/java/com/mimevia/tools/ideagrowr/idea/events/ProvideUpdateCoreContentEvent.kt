/*
 * Posted by UpdateCoreController's init and request, carrying its cached entries together with
 * both the current and the initially loaded name and description.
 */
package com.mimevia.tools.ideagrowr.idea.events

import com.mimevia.tools.ideagrowr.idea.UpdateCoreController
import java.util.ArrayList

class ProvideUpdateCoreContentEvent( val ideaId : Long, val myUpdateCoreControllerContents : ArrayList<UpdateCoreController.UpdateCoreControllerContent>, val ideaName : String, val ideaDescription : String, val initialName : String, val initialDescription : String){}
