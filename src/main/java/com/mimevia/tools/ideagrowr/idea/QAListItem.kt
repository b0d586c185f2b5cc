/*
 * Plain holder that pairs an Answer with its question TextView, answer EditText, question and hint
 * texts, and a text-changed flag.
 */
package com.mimevia.tools.ideagrowr.idea

import android.widget.EditText
import android.widget.TextView

import com.mimevia.tools.ideagrowr.data.Answer

class QAListItem(
    var thisAnswer: Answer,
    var tvQuestion: TextView,
    var etAnswer: EditText,
    var thisQuestionText: String,
    var thisHintText: String,
    var textChanged: Boolean
)
