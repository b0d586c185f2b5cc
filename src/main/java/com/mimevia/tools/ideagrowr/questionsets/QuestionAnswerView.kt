/*
 * Inflates R.layout.qset_qa_item into this LinearLayout, pairing a question TextView with an
 * answer EditText and tagging them with question and answer ids. Every constructor goes through
 * init, which finds and fills both views, and the accessors then read or write those views
 * directly. initialAnswerText is a baseline that answerIsChanged compares the current answer
 * against.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mimevia.tools.ideagrowr.R

class QuestionAnswerView : LinearLayout {

    var questionId = -1L
        private set

    var answerId: Long = -1L

    var initialAnswerText: String = ""
        private set

    /**
     * The framework constructors start with ids of -1 and empty texts.
     */
    constructor(context: Context) : super(context) {
        init(context, -1L,"", "", -1L, "", "")
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, -1L,"", "", -1L, "", "")
    }

    constructor(context: Context, questionId: Long, questionText: String, questionHintText: String, answerId: Long, answerText: String, answerAtInit: String): super(context) {
        init(context, questionId, questionText, questionHintText, answerId, answerText, answerAtInit)
    }

    /**
     * Inflation must come first, because the lateinit view fields are looked up inside the
     * inflated layout, and every accessor below throws if they were never assigned.
     */
    private fun init(context: Context, questionId: Long, questionText: String, questionHintText: String, answerId: Long, answerText: String, initialAnswerText: String) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.qset_qa_item, this)

        tvQsetQuestion = findViewById(R.id.tvQsetQuestion)
        etQsetAnswer = findViewById(R.id.etQsetAnswer)

        this.questionId = questionId
        this.answerId = answerId

        etQsetAnswer.hint = questionHintText

        tvQsetQuestion.text = questionText

        etQsetAnswer.setText(answerText)

        // The baseline is kept apart from answerText, so a view built with answerText "a" and
        // answerAtInit "" reports answerIsChanged true before any typing.
        this.initialAnswerText = initialAnswerText
    }

    private lateinit var tvQsetQuestion: TextView
    private lateinit var etQsetAnswer: EditText

    fun getQuestionTitle(): String {
        return tvQsetQuestion.text.toString()
    }

    fun setQuestionText(questionText: String?) {
        tvQsetQuestion.text = questionText
    }

    fun getQuestionHintText(): String {
        // A null hint comes back as an empty string.
        return etQsetAnswer.hint?.toString() ?: ""
    }

    fun setQuestionHintText(questionHintText: String) {
        etQsetAnswer.hint = questionHintText
    }

    fun getAnswerText(): String {
        return etQsetAnswer.text.toString()
    }

    fun setAnswerText(answerText: String) {
        etQsetAnswer.setText(answerText)
    }

    fun setInitialAnswer(initialAnswer: String) {
        this.initialAnswerText = initialAnswer
    }

    /**
     * setInitialAnswer moves the baseline, but setAnswerText does not.
     */
    fun answerIsChanged(): Boolean {
        return initialAnswerText != etQsetAnswer.text.toString()
    }

    companion object {
        const val TAG = "QuestionAnswerView"
    }
}
