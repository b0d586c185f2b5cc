/*
 * Links an idea to a question set with a status of "active" or "passive", and one idea may have
 * many such rows. Links are found by qset or by an idea and qset pair. getAnswers joins a link's
 * questions to that idea's answers.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class IdeaQset extends Model {
// NOTE This class can link one idea to multiple qsets

	public IdeaQset() {
		super();
	}

	@Column(name = "idea", index = true)
	public Idea idea;

	@Column(name = "qset", index = true)
	public Qset qset;

	@Column(name = "status")
	public String status;

	/**
	 * Does nothing for null; otherwise removes every link that points at the qset.
	 */
	public static void deleteForQset(Qset qset) {
		if (qset != null) {
			new Delete()
					.from(IdeaQset.class)
					.where("qset = ?", qset.getId())
					.execute();
		}
	}

	public static List<IdeaQset> getForQset(Qset qset) {
		return new Select()
				.from(IdeaQset.class)
				.where("qset = ?", qset.getId())
				.execute();
	}

	/**
	 * Returns true only when a link for the pair exists and its stored status differs from the
	 * requested one. If several rows match, executeSingle takes just one of them.
	 */
	public static boolean updateStatus(long ideaId, Long qsetId, String status) {
		IdeaQset ideaQset = new Select()
				.from(IdeaQset.class)
				.where("idea = ?", ideaId)
				.where("qset = ?", qsetId)
				.executeSingle();
		if (ideaQset != null && !ideaQset.getStatus().equals(status)) {
			ideaQset.setStatus(status);
			ideaQset.save();
			return true;
		}
		return false;
	}

	public IdeaQset(Idea idea, Qset qset, String status) {
		super();
		this.idea = idea;
		this.qset = qset;
		this.status = status;
	}

	/**
	 * For each question of the linked set, fetches this idea's single answer to it. The answer is
	 * kept only when it exists and its text is non-empty, and the result follows the question
	 * query order.
	 */
	public ArrayList<Answer> getAnswers() {
		List<Question> questions = new Select()
				.from(Question.class)
				.where("parentQset = ?", qset.getId())
				.execute();
		ArrayList<Answer> answers = new ArrayList<>();
		for (Question question : questions) {
			Answer answer = new Select()
					.from(Answer.class)
					.where("relatedQuestion = ?", question.getId())
					.where("parentIdea = ?", idea.getId())
					.executeSingle();
			if (answer != null && !answer.text.equals("")) {
				answers.add(answer);
			}
		}
		return answers;
	}

	public Qset getQset() {
		return qset;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any value other than "active" or "passive" is ignored, and the status stays as it was.
	 */
	public void setStatus(String status) {
		if (status.equals("active") || status.equals("passive")) {
			this.status = status;
		}
	}

}
