/*
 * Holds the list of QuestionAnswerView instances by reference and does not copy it.
 */
package com.mimevia.tools.ideagrowr.questionsets.events

import com.mimevia.tools.ideagrowr.questionsets.QuestionAnswerView

class SaveEditQsetControllerEvent(var qaViews: ArrayList<QuestionAnswerView>) {

}
