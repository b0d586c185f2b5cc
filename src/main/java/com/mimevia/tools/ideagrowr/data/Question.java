/*
 * Defines the stored Question row, which belongs to a Qset and holds either label text or
 * user-authored text, depending on who wrote the Qset. The second constructor picks which pair of
 * columns to fill from the Qset author's current-user flag and leaves the other pair as empty
 * strings. loadLabelled builds on loadAll and keeps only rows with label text. getAnswers finds
 * the Answer rows that point back at this question.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Question")
public class Question extends Model {
    @Column(name = "parentQset", index = true)
    public Qset qset;

    @Column(name = "question_label", index = true)
    public String questionLabel;

    @Column(name = "hint_label")
    public String hintLabel;

    @Column(name = "user_question")
    public String userQuestion;

    @Column(name = "user_hint")
    public String userHint;

    // Empty constructor for orm
    public Question() {
        super();
    }

    public static List<Question> loadAll() {
        return new Select().all().from(Question.class).execute();
    }

    public static ArrayList<Question> loadLabelled() {
        List<Question> allQuestions = Question.loadAll();
        ArrayList<Question> questions = new ArrayList<>();
        for (Question question : allQuestions) {
            // Rows made for the current user's Qset have an empty label and are dropped here. The
            // label must not be null, since equals is called on it.
            if (!question.getQuestionLabel().equals("")) {
                questions.add(question);
            }
        }
        return questions;
    }

    public List<Answer> getAnswers() {
        // Matches on this question's row id, so only a saved question can find answers.
        return new Select().from(Answer.class).where("relatedQuestion = ?", this.getId()).execute();
    }

    /**
     * Needs a non-null qset and author with a non-null current-user flag, because that Boolean is
     * unboxed in the if. For example, a user-authored Qset gives questionLabel "" and userQuestion
     * = question.
     */
    public Question(Qset qset, String question, String hint) {
        this.qset = qset;
        if (qset.author.getCurrentUser()) {
            this.questionLabel = "";
            this.hintLabel = "";
            this.userQuestion = question;
            this.userHint = hint;
        } else {
            this.questionLabel = question;
            this.hintLabel = hint;
            this.userQuestion = "";
            this.userHint = "";
        }
    }

    public String getHintLabel() {
        return hintLabel;
    }

    public Qset getQset() {
        return qset;
    }

    public String getQuestionLabel() {
        return questionLabel;
    }

    public String getUserHint() {
        return userHint;
    }

    public String getUserQuestion() {
        return userQuestion;
    }

    public void setUserQuestion(String userQuestion) {
        this.userQuestion = userQuestion;
    }



}
