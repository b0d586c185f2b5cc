/*
 * App-wide helpers for date formatting with a fallback pattern, mapping stored language labels to
 * locales, filling the home-screen widget, and rendering an idea with its answers and notes as
 * plain text. A language choice read from AppStatus goes through setCorrectLanguage into
 * setSpecificLanguage, which changes both the JVM default locale and the Context resources
 * configuration. The date helpers read the user's chosen pattern from default shared preferences.
 * The Question fields are shared mutable state that nothing in this object assigns, so they stay
 * null until set from outside.
 */
package com.mimevia.tools.ideagrowr.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.widget.RemoteViews
import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object MyMethods {

	/**
	 * Used when a caller passes an empty pattern; hh is the 12-hour field, so midnight shows as
	 * 12.
	 */
	private const val fallbackDateFormat: String = "d-M-yyyy hh:mm"

	// questions
	@JvmField var qQPApp1: Question? = null
	@JvmField var qQPApp2: Question? = null
	@JvmField var qQPApp3: Question? = null
	@JvmField var qQPApp4: Question? = null
	@JvmField var qQPApp5: Question? = null
	@JvmField var qQPApp6: Question? = null
	@JvmField var qQPApp7: Question? = null
	@JvmField var qQPApp8: Question? = null
	@JvmField var qQPStartup1: Question? = null
	@JvmField var qQPStartup2: Question? = null
	@JvmField var qQPStartup3: Question? = null
	@JvmField var qQPStartup4: Question? = null
	@JvmField var qQPStartup5: Question? = null
	@JvmField var qQPStartup6: Question? = null
	@JvmField var qQPStartup7: Question? = null
	@JvmField var qQPStartup8: Question? = null
	@JvmField var qDoingWho: Question? = null
	@JvmField var qDoingWhen: Question? = null
	@JvmField var qDoingFirstStep: Question? = null
	@JvmField var qDoingFirstTest: Question? = null
	@JvmField var qBusCompetition: Question? = null
	@JvmField var qBusHowCustomer: Question? = null
	@JvmField var qBusWhoCustomer: Question? = null
	@JvmField var qPersWhy: Question? = null
	@JvmField var qPersLearn: Question? = null
	@JvmField var qSocSuccess: Question? = null
	@JvmField var qSocPay: Question? = null
	@JvmField var qSocBenefit: Question? = null


	/**
	 * Formats epoch milliseconds with SimpleDateFormat in the default locale and time zone; an
	 * empty pattern selects the fallback, so 0 in a UTC zone gives 1-1-1970 12:00.
	 */
	@JvmStatic
	fun getDateStringFromMilliseconds(milliSeconds:Long, dateFormat:String) : String {

		val dateFormatToUse = if(dateFormat == "") fallbackDateFormat else dateFormat
		val simpleDateFormat = SimpleDateFormat(dateFormatToUse)
		val resultDate = Date(milliSeconds)
		return simpleDateFormat.format(resultDate)
	}

	/**
	 * Linear, case-sensitive search that returns the first matching index, or -1 if there is none;
	 * with languageLabels, "Dutch" gives 2, which also indexes the matching entry of
	 * getLanguageStrings.
	 */
	@JvmStatic
	fun getIntForLanguage(items: Array<String>, currentLanguage: String) : Int {
		for(i in items.indices) {
			if(items[i] == currentLanguage)
				return i
		}
		return -1
	}

	/**
	 * A new array is built on each read. Its twelve labels are the values setCorrectLanguage
	 * recognises, and they must stay in the same order as getLanguageStrings, which pairs "Native"
	 * with the device-language string.
	 */
	@JvmStatic
	val languageLabels: Array<String>
		get() = arrayOf(
			"Native",
			"English",
			"Dutch",
			"Czech",
			"German",
			"Greek",
			"Spanish",
			"Finnish",
			"French",
			"Malay",
			"Polish",
			"Portuguese")

	@JvmStatic
	fun getLanguageStrings(c: Context): Array<String> {
		return arrayOf(
			c.getString(R.string.rbSettingsLanguageDevice),
			c.getString(R.string.rbSettingsLanguageEnglish),
			c.getString(R.string.rbSettingsLanguageDutch),
			c.getString(R.string.rbSettingsLanguageCzech),
			c.getString(R.string.rbSettingsLanguageGerman),
			c.getString(R.string.rbSettingsLanguageGreek),
			c.getString(R.string.rbSettingsLanguageSpanish),
			c.getString(R.string.rbSettingsLanguageFinnish),
			c.getString(R.string.rbSettingsLanguageFrench),
			c.getString(R.string.rbSettingsLanguageMalay),
			c.getString(R.string.rbSettingsLanguagePolish),
			c.getString(R.string.rbSettingsLanguagePortuguese))
	}

	/**
	 * Reads the "dateFormatOption" preference, defaulting to the first entry of
	 * optionsDateFormats.
	 */
	private fun getMyDateFormat(context: Context): String? {
		val dateFormatOptions = context.resources.getStringArray(R.array.optionsDateFormats)
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
		return sharedPreferences.getString("dateFormatOption", dateFormatOptions[0])
	}

	/**
	 * A null or unrecognised stored label leaves the current locale untouched; each known label
	 * maps to its two-letter language code.
	 */
	@JvmStatic
	fun setCorrectLanguage(context:Context) {
		var language = AppStatus.getLanguage()
		if(language != null) {
			when (language) {
				"Polish" -> {
					setSpecificLanguage(context, "pl")
				}
				"Portuguese" -> {
					setSpecificLanguage(context, "pt")
				}
				"Spanish" -> {
					setSpecificLanguage(context, "es")
				}
				"English" -> {
					setSpecificLanguage(context, "en")
				}
				"Czech" -> {
					setSpecificLanguage(context, "cs")
				}
				"Dutch" -> {
					setSpecificLanguage(context, "nl")
				}
				"Greek" -> {
					setSpecificLanguage(context, "el")
				}
				"Malay" -> {
					setSpecificLanguage(context, "ms")
				}
				"Finnish" -> {
					setSpecificLanguage(context, "fi")
				}
				"French" -> {
					setSpecificLanguage(context, "fr")
				}
				"German" -> {
					setSpecificLanguage(context, "de")
				}
				"Native" -> {
					// Native takes the language from the system "android" package resources, so it
					// reflects the device setting rather than this app's own resources, which
					// setSpecificLanguage may have overridden; if that package cannot be found,
					// English is used.
					try {
						language =
							context.packageManager.getResourcesForApplication("android").configuration.locale.language
						setSpecificLanguage(context, language)
					} catch(e: PackageManager.NameNotFoundException) {
						e.printStackTrace()
						setSpecificLanguage(context, "en")
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the layout for each widget id, showing the idea count and wiring four buttons.
	 */
	@JvmStatic
	fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		for(i in appWidgetIds) {
			// All four intents share request code 0, but each targets a different activity, so
			// PendingIntent treats them as distinct and none replaces another.
			val intentCreateIdea = PendingIntent.getActivity(context,
															 0,
															 Intent(context, CreateIdeaActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
			val intentCreateNote = PendingIntent.getActivity(context,
															 0,
															 Intent(context, CreateNoteActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
			val intentMain = PendingIntent.getActivity(context,
													   0,
													   Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
			val intentIdeas = PendingIntent.getActivity(context,
														0,
														Intent(context, AllIdeasActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

			val remoteView = RemoteViews(context.packageName, R.layout.widget_4_1)

			remoteView.setTextViewText(R.id.icWidgetAllIdeas, Idea.countIdeas().toString())

			remoteView.setOnClickPendingIntent(R.id.icWidgetMain, intentMain)
			remoteView.setOnClickPendingIntent(R.id.icWidgetCreateIdea, intentCreateIdea)
			remoteView.setOnClickPendingIntent(R.id.icWidgetCreateNote, intentCreateNote)
			// The count label itself opens the full idea list.
			remoteView.setOnClickPendingIntent(R.id.icWidgetAllIdeas, intentIdeas)

			appWidgetManager.updateAppWidget(i, remoteView)
		}
	}

	/**
	 * Uses the same empty-pattern fallback as getDateStringFromMilliseconds, but takes a Date
	 * instead of milliseconds.
	 */
	fun getDateString(theDate:Date?, dateFormat:String) : String {

		val myDateFormat = if(dateFormat == "") fallbackDateFormat else dateFormat
		val simpleDateFormat = SimpleDateFormat(myDateFormat)
		return simpleDateFormat.format(theDate)
	}

	/**
	 * Builds a plain-text export: a ">>> " title line, the description, a status line only when
	 * status equals 1, then every non-empty answer to a question, then a notes section and a
	 * closing rule.
	 */
	fun getIdeaText(context: Context, thisIdea: Idea) : String {
		val ideaTitle	= thisIdea.name
		val ideaDescription	= thisIdea.description
		val coreStatus = context.resources.getString(R.string.coreTitleStatus)
		val ideaStatus	= thisIdea.status
		var viewText = ">>> $ideaTitle\n\n$ideaDescription\n\n"

		if(ideaStatus != null) {
			if(ideaStatus == 1) {
				val srs = context.resources.getString(R.string.rbUpdateCoreStatusSerious)
				viewText += "> $coreStatus $srs\n\n"
			}
		}

		// Show Answers
		ActiveAndroid.beginTransaction()
		// The queries run inside an ActiveAndroid transaction, which is marked successful only if
		// the whole text gets built; the finally block always ends it.
		try {
			val anws = Select()
				.from(Answer::class.java)
				.where("relatedQuestion IS NOT NULL")
				.where("parentIdea = ?", thisIdea.id)
				.execute<Answer>()


			for(answer in anws) {
				val answerText = answer.text

				@Suppress("LocalVariableName") val _qText:String

				// Answers with empty text are skipped, so unanswered questions do not appear.
				if(answerText != "") {
					val relatedQuestion = answer.relatedQuestion
					val isOfficialQuestion = relatedQuestion.qset.providedByApp
					// App-provided questions store a resource name in questionLabel, which is
					// looked up as a localized string at runtime; user-written questions carry
					// their own text.
					if(isOfficialQuestion) {
						@Suppress("LocalVariableName") val questionCode = relatedQuestion.questionLabel
						val myQuestion = context.resources.getText(context.resources.getIdentifier(questionCode, "string", context.packageName))
						_qText = myQuestion as String
					} else {
						_qText = relatedQuestion.userQuestion
					}
					viewText += "> $_qText\n$answerText\n\n"
				}
			}
			// Show Notes
			val keyNotes = context.resources.getString(R.string.title_activity_all_notes).uppercase()
			val noteAnswers = thisIdea.standaloneAnswers

			// The notes header is written only when the idea has standalone answers.
			if(noteAnswers.isNotEmpty()) {
				viewText += "----------------------------\n$keyNotes\n\n"
			}

			for(answer in noteAnswers) {
				val answerText = answer.text
				// The doubled single quote yields one literal apostrophe before the two-digit
				// year.
				val dateDisplay = getDateString(answer.dateChanged,"d MMM ''yy")

				viewText += """>  $dateDisplay
$answerText

"""
			}

			viewText += "============================\n"

			ActiveAndroid.setTransactionSuccessful()
		} finally {
			ActiveAndroid.endTransaction()
		}
		return viewText
	}

	/**
	 * Strips ", HH:mm" (seven characters) from the end of the stored pattern, so "d-MM-yyyy,
	 * HH:mm" becomes "d-MM-yyyy"; a null preference gives "d-MM-yyyy".
	 */
	fun getMyDateFormatWithoutTime(context: Context): String {
		val dateFormat = getMyDateFormat(context)
		return if(dateFormat != null) {
			if(dateFormat.contains(", HH:mm")) {
				dateFormat.substring(0, dateFormat.length - 7)
			} else
				dateFormat
		} else {
			"d-MM-yyyy"
		}
	}

	/**
	 * Changes the JVM default locale and rewrites the resources configuration in place, including
	 * layout direction, so later string lookups through this Context use the new language.
	 */
	fun setSpecificLanguage(context: Context, language: String?) {

		val locale = Locale(language)
		Locale.setDefault(locale)

		val res = context.resources

		val config = res.configuration

		config.locale = locale
		config.setLayoutDirection(locale)
		res.updateConfiguration(config, res.displayMetrics)
	}

	/**
	 * Returns the current epoch milliseconds; the locale given to Calendar does not affect this
	 * value.
	 */
	@JvmStatic
	val localDateInMilliseconds: Long
		get() {
			val calendar = Calendar.getInstance(Locale.getDefault())
			return calendar.timeInMillis
		}

	/**
	 * Formats the current time as day, abbreviated month, year and 24-hour time, in the default
	 * locale and time zone.
	 */
	@JvmStatic
	val localeDate: String
		get() = getDateStringFromMilliseconds(localDateInMilliseconds, "d-MMM-yyyy HH:mm")
}
