/*
 * Stores one answer of an idea as an ActiveAndroid row: free text plus optional file and picture
 * paths with sizes. Each answer is linked to its parent Idea and, when it answers a set question,
 * to that Question. Answers with no related question are the standalone ones that the
 * recent-answer and count queries select. The constructors fill every column with empty or zero
 * defaults. The clear methods delete files on disk and reset the matching columns, leaving the
 * caller to save the row.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "Answer")
public class Answer extends Model {

	public Answer() {
		super();
	}

	@Column(name = "dateCreated")
	public Date dateCreated;

	@Column(name = "dateChanged")
	public Date dateChanged;

	@Column(name = "highlight")
	public String highlight;

	@Column(name = "text")
	public String text;

	@Column(name = "filename")
	public String filename;

	@Column(name = "filesize")
	public int filesize;

	@Column(name = "pictureFilename")
	public String pictureFilename;

	@Column(name = "pictureFilesize")
	public int pictureFilesize;

	@Column(name = "width")
	public int width;

	@Column(name = "height")
	public int height;

	@Column(name = "type", index = true)
	public String type;

	@Column(name = "relatedQuestion", index = true)
	public Question relatedQuestion;

	@Column(name = "parentIdea", index = true)
	public Idea parentIdea;



	/**
	 * Collects the distinct hashtags across every answer of one idea, lowercased and sorted. Only
	 * newlines become spaces before splitting, so punctuation stays on the token. Example: the
	 * texts "Try #Apps\nnow #apps" and "#web, #apps," give the tokens "#Apps", "#apps", "#web,"
	 * and "#apps,", and the result is ["#apps", "#apps,", "#web,"].
	 */
	public static ArrayList<String> getHashtags(long parentId) {
		List<Answer> allIdeasAnswers = new Select()
				.all()
				.from(Answer.class)
				.where("parentIdea = ?", parentId)
				.execute();
		ArrayList<String> hashtags = new ArrayList<>();
		for (Answer answer : allIdeasAnswers) {
			String[] lines = answer.text.replace("\n", " ").split(" ");
			for (String line : lines) {
				if (line.startsWith("#")) {
					// The lookup uses the lowercased form, so tags that differ only in case are
					// kept once, under their lowercase spelling.
					if (!hashtags.contains(line.toLowerCase())) {
						hashtags.add(line.toLowerCase());
					}
				}
			}
		}
		Collections.sort(hashtags);
		return hashtags;
	}

	/**
	 * Returns up to number standalone answers across all ideas, newest change first, with no
	 * filter on the parent idea.
	 */
	public static List<Answer> getRecentAnswers(int number) {
		return new Select()
				.from(Answer.class)
				.where("relatedQuestion IS NULL")
				.orderBy("dateChanged DESC")
				.limit(number)
				.execute();
	}

	/**
	 * Deletes the attached file if it exists and ignores whether the delete succeeds. It then
	 * resets the name and size in every case; the row changes only in memory until save is called.
	 */
	public void clearFile() {
		if (filename != null) {
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}
		}
		this.filename = "";
		this.filesize = 0;
	}

	/**
	 * Works like clearFile for the picture, and also zeroes the picture dimensions.
	 */
	public void clearPicture() {
		if (pictureFilename != null) {
			File file = new File(pictureFilename);
			if (file.exists()) {
				file.delete();
			}
		}
		this.pictureFilename = "";
		this.pictureFilesize = 0;
		this.height = 0;
		this.width = 0;
	}

	/**
	 * Counts standalone answers over every idea, not over one.
	 */
	public static Integer countUnrelated() {
		return new Select()
			.from(Answer.class)
			.where("relatedQuestion IS NULL")
			.count();
	}

	public Answer(Idea parentIdea,
								Question relatedQuestion,
								Date dateCreated,
								Date dateChanged,
								String highlight,
								String type,
								String text,
								String filename,
								int filesize,
								String pictureFilename,
								int pictureFilesize,
								int width,
								int height) {
		super();
		this.parentIdea = parentIdea;
		this.relatedQuestion = relatedQuestion;
		this.dateCreated = dateCreated;
		this.dateChanged = dateChanged;
		this.highlight = highlight;
		this.type = type;
		this.text = text;
		this.filename = filename;
		this.filesize = filesize;
		this.pictureFilename = pictureFilename;
		this.pictureFilesize = pictureFilesize;
		this.width = width;
		this.height = height;

	}

	/**
	 * Both timestamps take the current time and share one Date instance. The type is "text", and
	 * every file and picture column starts empty or zero.
	 */
	public Answer(Idea parentIdea, Question relatedQuestion, String text) {
		super();
		this.parentIdea = parentIdea;
		this.relatedQuestion = relatedQuestion;
		this.dateCreated = Calendar.getInstance(Locale.getDefault()).getTime();
		this.dateChanged = dateCreated;
		this.highlight = "";
		this.text = text;
		this.type = "text";
		this.filename = "";
		this.filesize = 0;
		this.pictureFilename = "";
		this.pictureFilesize = 0;
		this.width = 0;
		this.height = 0;
	}

	/**
	 * Passes a null related question, so the answer is standalone.
	 */
	public Answer(Idea parentIdea, String text) {
		this(parentIdea, null, text);
	}

	public Answer(Idea parentIdea) {
		this(parentIdea, "");
	}

	/**
	 * relatedQuestion is never assigned and keeps its null default, so this also builds a
	 * standalone answer, here with caller-given timestamps.
	 */
	public Answer(Idea parentIdea,
								String text,
								Date dateCreated,
								Date dateChanged) {
		super();
		this.parentIdea = parentIdea;
        this.dateCreated = dateCreated;
		this.dateChanged = dateChanged;
		this.highlight = "";
		this.text = text;
		this.type = "text";
		this.filename = "";
		this.filesize = 0;
		this.pictureFilename = "";
		this.pictureFilesize = 0;
		this.width = 0;
		this.height = 0;
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getHighlight() {
		return highlight;
	}

	public Idea getParentIdea() {
		return parentIdea;
	}

	public Question getRelatedQuestion() {
		return relatedQuestion;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	public void setHighlight(String highlight) {
		this.highlight = highlight;
	}

	public void setParentIdea(Idea parentIdea) {
		this.parentIdea = parentIdea;
	}

	public void setRelatedQuestion(Question relatedQuestion) {
		this.relatedQuestion = relatedQuestion;
	}

	public void setText(String text) {
		this.text = text;
	}

}
