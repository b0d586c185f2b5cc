/*
 * Keeps app-wide settings in a single row expected at id 1. Each static getter loads that row
 * anew, and each setter loads it, changes one field and saves it, so no instance is cached between
 * calls.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "AppStatus")
public class AppStatus extends Model {

	public AppStatus() {
		super();
	}

	@Column(name = "isDatabaseMigrated")
	public Boolean databaseMigrated;

	@Column(name = "language")
	public String language;

	@Column(name = "theme")
	public String theme;

	@Column(name = "unlockLevel")
	public Integer unlockLevel;

	@Column(name = "didQsetStatusUpdate")
	public int didQsetStatusUpdate;


	public static int getDidQsetStatusUpdate() {
		return load(AppStatus.class, 1L).didQsetStatusUpdate;
	}

	public static String getLanguage() {
		return load(AppStatus.class, 1L).language;
	}

	public static void setDidQsetStatusUpdate(int value) {
		AppStatus isStatus = load(AppStatus.class, 1L);
		isStatus.didQsetStatusUpdate = value;
		isStatus.save();
	}

	public static void setLanguage(String language) {
		AppStatus isStatus = load(AppStatus.class, 1L);
		isStatus.language = language;
		isStatus.save();
	}

	/**
	 * Starts language at "default", theme at "light" and both counters at zero; databaseMigrated
	 * comes from the caller.
	 */
	public AppStatus(Boolean databaseMigrated) {
		super();
		this.databaseMigrated = databaseMigrated;
		this.language = "default";
		this.theme = "light";
		this.unlockLevel = 0;
		this.didQsetStatusUpdate = 0;
	}

}
