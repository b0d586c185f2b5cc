/*
 * Carries a list of QuestionAnswerView instances along with ideaId, qsetId and qsetTitle, holding
 * the list by reference rather than copying it.
 */
package com.mimevia.tools.ideagrowr.questionsets.events

import com.mimevia.tools.ideagrowr.questionsets.QuestionAnswerView

class StoreEditQsetControllerContentEvent(var qaViews: ArrayList<QuestionAnswerView>,
                                          var ideaId: Long,
                                          var qsetId: Long,
                                          var qsetTitle: String)
