/*
 * Bundles two ids, a title, three flags, an author name and a list of EditQsetControllerContent
 * into one mutable holder with no logic.
 */
package com.mimevia.tools.ideagrowr.questionsets.events

import com.mimevia.tools.ideagrowr.questionsets.EditQsetController

class ProvideEditQsetContentEvent(var ideaId: Long, var qsetId: Long, var qsetTitle: String, var isUserQset: Boolean, var showMadeByText: Boolean, var isProvidedByApp: Boolean, var qSetAuthorName: String, var myEditQsetControllerContents: ArrayList<EditQsetController.EditQsetControllerContent>)
