/*
 * Models an idea row and the queries around it: its answers, its links to question sets through
 * IdeaQset, and lists of ideas ordered by name or by last change. Standalone answers, which have
 * no related question, are counted and listed apart from answers to set questions. getHashtags
 * works on already loaded IdeaContent descriptions rather than on the database.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "Idea")

public class Idea extends Model {


	/**
	 * Uses the same tokenising as Answer.getHashtags, applied to idea descriptions. Newlines
	 * become spaces, the text is split on spaces, and tokens starting with "#" are lowercased,
	 * kept once and sorted.
	 */
	public static List<String> getHashtags(ArrayList<AllIdeasController.IdeaContent> allIdeasContent) {
		ArrayList<String> hashtags = new ArrayList<>();
		for (AllIdeasController.IdeaContent ideaContent : allIdeasContent) {
			String[] lines = ideaContent.getIdeaDescription().replace("\n", " ").split(" ");
			for (String line : lines) {
				if (line.startsWith("#")) {
					if (!hashtags.contains(line.toLowerCase())) {
						hashtags.add(line.toLowerCase());
					}
				}
			}
		}
		Collections.sort(hashtags);
		return hashtags;
	}

	public static List<Idea> getAllIdeas() {
		return new Select()
				.all()
				.from(Idea.class)
				.orderBy("name ASC")
				.execute();
	}

	/**
	 * Returns -1 when no idea exists, so callers get a sentinel instead of null.
	 */
	public static Long getLatestIdeaId() {
		Idea latestIdea = new Select()
				.from(Idea.class)
				.orderBy("dateChanged DESC")
				.executeSingle();
		if (latestIdea == null) {
			return -1L;
		}
		return latestIdea.getId();
	}

	@Column(name = "name")
	public String name;

	@Column(name = "description")
	public String description;

	@Column(name = "dateCreated")
	public Date dateCreated;

	@Column(name = "dateChanged")
	public Date dateChanged;

	@Column(name = "status")
	public Integer status;

	@Column(name = "highlight")
	public String highlight;

	public Idea() {
		super();
	}

	/**
	 * The new answer has no related question, so it counts as standalone, and it is saved
	 * immediately.
	 */
	public void addAnswer(String text) {
		Answer answer = new Answer(this, text);
		answer.save();
	}

	/**
	 * A default set is linked as active and any other set as passive. The Boolean from
	 * getDefaultSet is unboxed, so it must not be null.
	 */
	public void addQset(Qset qset) {
		String status;
		if (qset.getDefaultSet()) {
			status = "active";
		}
		else {
			status = "passive";
		}
		IdeaQset ideaQset = new IdeaQset(this, qset, status);
		ideaQset.save();
	}

	/**
	 * The two where calls are combined with AND, so only this idea's standalone answers are
	 * counted.
	 */
	public int countAnswers() {
		return new Select().
				from(Answer.class).
				where("relatedQuestion IS NULL").
				where("parentIdea = ?", this.getId()).
				count();
	}

	/**
	 * Reads every link of this idea inside one transaction. It keeps the qsets whose link status
	 * equals "active" exactly; "passive" links are skipped.
	 */
	public ArrayList<Qset> getActiveQsets() {
		ActiveAndroid.beginTransaction();
		ArrayList<Qset> matchingQsets = new ArrayList<>();
		try {
			List<IdeaQset> ideaQsets = new Select()
					.from(IdeaQset.class)
					.where("idea = ?", this.getId())
					.execute();
			for (IdeaQset ideaQset : ideaQsets) {
				if (ideaQset.getStatus().equals("active")) {
					matchingQsets.add(ideaQset.getQset());
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return matchingQsets;
	}

	/**
	 * Returns every answer of the idea, both standalone and question-bound, newest change first.
	 */
	public List<Answer> getAnswers() {
		ActiveAndroid.beginTransaction();
		List<Answer> answers;
		try {
			answers = new Select()
					.from(Answer.class)
					.where("parentIdea = ?", getId())
					.orderBy("dateChanged DESC")
					.execute();
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		return answers;
	}

	/**
	 * Returns "" when the idea has no standalone answer, so callers never receive null.
	 */
	public String getLatestAnswerText() {
		Answer latestAnswer = getLatestAnswer();
		if (latestAnswer != null) {
			return latestAnswer.text;
		}
		return "";
	}

	/**
	 * Has no order clause, so rows come in whatever order the database returns them.
	 */
	public List<Answer> getStandaloneAnswers() {
		return new Select()
				.from(Answer.class)
				.where("relatedQuestion IS NULL")
				.where("parentIdea = ?", this.getId())
				.execute();
	}

	public Idea(String name, String description, Date dateCreated, Date dateChanged, String highlight, Integer status) {
		super();

		this.name = name;
		this.description = description;
		this.dateCreated = dateCreated;
		this.dateChanged = dateChanged;
		this.status = status;
		this.highlight = highlight;
	}

	/**
	 * Sets both timestamps to now (one shared Date), status to 0 and highlight to empty.
	 */
	public Idea(String name, String description) {
		super();
		this.name = name;
		this.description = description;
		this.dateCreated = Calendar.getInstance(Locale.getDefault()).getTime();
		this.dateChanged = this.dateCreated;
		this.status = 0;
		this.highlight = "";
	}

	public static Integer countIdeas() {
		return new Select()
			.all()
			.from(Idea.class)
			.count();
	}

	public static Idea getLatestIdea() {
		return new Select()
				.from(Idea.class)
				.orderBy("dateChanged DESC")
				.executeSingle();
	}

	public static List<Idea> getRecentIdeas(int number) {
		return new Select()
				.from(Idea.class)
				.orderBy("dateChanged DESC")
				.limit(number)
				.execute();
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getDescription() {
		return description;
	}

	public String getHighlight() {
		return highlight;
	}

	/**
	 * Removes only plain spaces, so "My new idea" becomes "Mynewidea"; tabs and newlines stay.
	 */
	public String getCompactName() {
		return name.replace(" ", "");
	}

	/**
	 * Returns the newest standalone answer, or null when there is none.
	 */
	public Answer getLatestAnswer() {
		return new Select()
				.from(Answer.class)
				.where("relatedQuestion IS NULL")
				.where("parentIdea = ?", getId())
				.orderBy("dateChanged DESC")
				.executeSingle();
	}

	public String getName() {
		return name;
	}

	public Integer getStatus() {
		return status;
	}

	public void setDateChanged(Date date) {
		this.dateChanged = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHighlight(String highlight) {
		this.highlight = highlight;
	}

	public void setName(String name) {
		this.name = name;
	}

}
