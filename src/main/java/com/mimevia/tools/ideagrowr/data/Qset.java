/*
 * Defines question sets, each with a name, a description, an author, and flags for whether the app
 * provides the set and whether it is a default set. createDefaultQsets seeds the user's own set
 * from stored preferences and then seven built-in sets. Each set is built by saving an author,
 * then the set, then its questions, and several create methods copy the new questions into static
 * fields of MyMethods and the new set into a static field here. addAllToIdea later links every
 * stored set to an idea, marking default sets active. The static queries list sets by name and
 * filter on the two flags.
 */
package com.mimevia.tools.ideagrowr.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.ideagrowr.R;
import com.mimevia.tools.ideagrowr.util.MyMethods;

import java.util.List;

@Table(name = "Qset")
public class Qset extends Model {

	public Qset() {
		super();
	}

	/**
	 * Links every qset to the idea in one transaction, as active for default sets and passive for
	 * the others. The list is read anew on every call, so qsets saved later are linked too.
	 */
	public static void addAllToIdea(Idea idea) {
		// Overwrites the shared static allQsets, so any other code reading that field sees this
		// latest list.
		Log.v("Qset", "called addAll");
		allQsets = new Select()
				.all()
				.from(Qset.class)
				.execute();
		// All link rows are saved in one transaction, so if any save throws, endTransaction runs
		// without success being marked and none of the links are committed.
		ActiveAndroid.beginTransaction();
		try {
			for (Qset qset : allQsets) {
				Log.v("Qset", "addAll - for loop sets");
				String status;
				// defaultSet is unboxed here, so every stored qset needs a non-null flag; a null
				// would throw and roll back every link.
				if (qset.getDefaultSet()) {
					status = "active";
				}
				else {
					status = "passive";
				}
				IdeaQset ideaQset = new IdeaQset(idea, qset, status);
				ideaQset.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		}
		finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Creates the user's own set first, then the seven built-in sets in a fixed order. Both
	 * createSocietyQset and createSillyQset write otherQset, so after this runs it holds the silly
	 * set. No transaction wraps these calls, so a failure partway leaves the sets made so far in
	 * place.
	 */
	public static void createDefaultQsets(Context context) {
		createUserQset(context);
		createDoingQset();
		createPersonalQset();
		createSocietyQset();
		createAppQset();
		createStartupQset();
		createBusinessQset();
		createSillyQset();
	}

	/**
	 * Saves the author first so the qset row can store its id, and saves the qset before its
	 * questions for the same reason. The 4-argument constructor marks the set as both app-provided
	 * and default.
	 */
	public static void createAppQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("", "", "", "", false);
		qsetAuthor.save();
		// Create qsetApp
		appQset = new Qset("qApp", "", qsetAuthor, true);
		appQset.save();
		// Create questions
		Question newQPApp1 = new Question(appQset, "tvQPAppUpdQ1", "etQPAppUpdQ1Hint");
		Question newQPApp2 = new Question(appQset, "tvQPAppUpdQ2", "etQPAppUpdQ2Hint");
		Question newQPApp3 = new Question(appQset, "tvQPAppUpdQ3", "etQPAppUpdQ3Hint");
		Question newQPApp4 = new Question(appQset, "tvQPAppUpdQ4", "etQPAppUpdQ4Hint");
		Question newQPApp5 = new Question(appQset, "tvQPAppUpdQ5", "etQPAppUpdQ5Hint");
		Question newQPApp6 = new Question(appQset, "tvQPAppUpdQ6", "etQPAppUpdQ6Hint");
		Question newQPApp7 = new Question(appQset, "tvQPAppUpdQ7", "etQPAppUpdQ7Hint");
		Question newQPApp8 = new Question(appQset, "tvQPAppUpdQ8", "etQPAppUpdQ8Hint");
		// The static fields hold the same objects that are saved below, so once saved they carry
		// their database ids.
		MyMethods.qQPApp1 = newQPApp1;
		MyMethods.qQPApp2 = newQPApp2;
		MyMethods.qQPApp3 = newQPApp3;
		MyMethods.qQPApp4 = newQPApp4;
		MyMethods.qQPApp5 = newQPApp5;
		MyMethods.qQPApp6 = newQPApp6;
		MyMethods.qQPApp7 = newQPApp7;
		MyMethods.qQPApp8 = newQPApp8;
		newQPApp1.save();
		newQPApp2.save();
		newQPApp3.save();
		newQPApp4.save();
		newQPApp5.save();
		newQPApp6.save();
		newQPApp7.save();
		newQPApp8.save();

	}

	/**
	 * Follows the same author, set, questions order, with three questions that each have an empty
	 * hint.
	 */
	public static void createBusinessQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Idea Growr", "author@maker.example", "http://www.maker.example", "", false);
		qsetAuthor.save();
		// Create qsetBusiness
		businessQset = new Qset("qBusiness", "", qsetAuthor, true);
		businessQset.save();
		// Create questions
		Question newQBusCompetition = new Question(businessQset, "qBusCompetition", "");
		Question newQBusHowCustomer = new Question(businessQset, "qBusHowCustomer", "");
		Question newQBusWhoCustomer = new Question(businessQset, "qBusWhoCustomer", "");
		MyMethods.qBusCompetition = newQBusCompetition;
		MyMethods.qBusHowCustomer = newQBusHowCustomer;
		MyMethods.qBusWhoCustomer = newQBusWhoCustomer;
		newQBusCompetition.save();
		newQBusHowCustomer.save();
		newQBusWhoCustomer.save();
	}

	/**
	 * Creates four questions, all copied into MyMethods fields before saving.
	 */
	public static void createDoingQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Idea Growr", "author@maker.example", "http://www.maker.example", "", false);
		qsetAuthor.save();
		// Create qsetDoing
		doingQset = new Qset("qDoing", "", qsetAuthor, true);
		doingQset.save();
		// Create questions
		Question newQDoingFirstStep = new Question(doingQset, "qDoingFirstStep", "");
		Question newQDoingFirstTest = new Question(doingQset, "qDoingFirstTest", "");
		Question newQDoingWhen = new Question(doingQset, "qDoingWhenStart", "");
		Question newQDoingWho = new Question(doingQset, "qDoingWhoHelp", "");
		MyMethods.qDoingFirstStep = newQDoingFirstStep;
		MyMethods.qDoingFirstTest = newQDoingFirstTest;
		MyMethods.qDoingWhen = newQDoingWhen;
		MyMethods.qDoingWho = newQDoingWho;
		newQDoingFirstStep.save();
		newQDoingFirstTest.save();
		newQDoingWhen.save();
		newQDoingWho.save();
	}

	/**
	 * Saves three questions, but only the first two are copied into MyMethods fields.
	 */
	public static void createPersonalQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Idea Growr", "author@maker.example", "http://www.maker.example", "", false);
		qsetAuthor.save();
		// Create qsetPersonal
		personalQset = new Qset("qPersonal", "", qsetAuthor, true);
		personalQset.save();
		// Create questions
		Question newQPersWhy = new Question(personalQset, "qPersWhyWant", "");
		Question newQPersLearn = new Question(personalQset, "qPersLearn", "");
		Question newQPersFun = new Question(personalQset, "qPersFun", "");
		MyMethods.qPersWhy = newQPersWhy;
		MyMethods.qPersLearn = newQPersLearn;
		newQPersWhy.save();
		newQPersLearn.save();
		newQPersFun.save();
	}

	/**
	 * Saves eight questions and copies none into MyMethods. The set replaces whatever otherQset
	 * held.
	 */
	public static void createSillyQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Idea Growr", "author@maker.example", "http://www.maker.example", "", false);
		qsetAuthor.save();
		// Create qsetSilly
		otherQset = new Qset("qSilly", "", qsetAuthor, true);
		otherQset.save();
		// Create questions
		Question newQSillyIncompetent = new Question(otherQset, "qSillyIncompetent", "");
		Question newQSillyAccident = new Question(otherQset, "qSillyAccident", "");
		Question newQSillyBuzz = new Question(otherQset, "qSillyBuzz", "");
		Question newQSillySong = new Question(otherQset, "qSillySong", "");
		Question newQSillyDictator = new Question(otherQset, "qSillyDictator", "");
		Question newQSillyPoem = new Question(otherQset, "qSillyPoem", "");
		Question newQSillyLoud = new Question(otherQset, "qSillyLoud", "");
		Question newQSillyAnimal = new Question(otherQset, "qSillyAnimal", "");
		newQSillyIncompetent.save();
		newQSillyAccident.save();
		newQSillyBuzz.save();
		newQSillySong.save();
		newQSillyDictator.save();
		newQSillyPoem.save();
		newQSillyLoud.save();
		newQSillyAnimal.save();
	}

	/**
	 * Copies three questions into MyMethods and stores the set in otherQset, which createSillyQset
	 * overwrites when it runs afterwards.
	 */
	public static void createSocietyQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Idea Growr", "author@maker.example", "http://www.maker.example", "", false);
		qsetAuthor.save();
		// Create qsetSociety
		otherQset = new Qset("qSociety", "", qsetAuthor, true);
		otherQset.save();
		// Create questions
		Question newQSocWhoBenefit = new Question(otherQset, "qSocWhoBenefit", "");
		Question newQSocWhoPay = new Question(otherQset, "qSocWhoPay", "");
		Question newQSocWhenSuccess = new Question(otherQset, "qSocWhenSuccess", "");
		MyMethods.qSocBenefit = newQSocWhoBenefit;
		MyMethods.qSocPay = newQSocWhoPay;
		MyMethods.qSocSuccess = newQSocWhenSuccess;
		newQSocWhoBenefit.save();
		newQSocWhoPay.save();
		newQSocWhenSuccess.save();
	}

	/**
	 * Creates eight questions with hint keys and copies them into MyMethods, like the app set.
	 */
	public static void createStartupQset() {
		// Create qsetAuthor
		User qsetAuthor = new User("Founder2be", "", "http://www.founder2be.com/", "", false);
		qsetAuthor.save();
		// Create qsetStartup
		startupQset = new Qset("qStartup", "", qsetAuthor, true);
		startupQset.save();
		// Create questions
		Question newQPStartup1 = new Question(startupQset, "tvQPStartupUpdQ1", "etQPStartupUpdQ1Hint");
		Question newQPStartup2 = new Question(startupQset, "tvQPStartupUpdQ2", "etQPStartupUpdQ2Hint");
		Question newQPStartup3 = new Question(startupQset, "tvQPStartupUpdQ3", "etQPStartupUpdQ3Hint");
		Question newQPStartup4 = new Question(startupQset, "tvQPStartupUpdQ4", "etQPStartupUpdQ4Hint");
		Question newQPStartup5 = new Question(startupQset, "tvQPStartupUpdQ5", "etQPStartupUpdQ5Hint");
		Question newQPStartup6 = new Question(startupQset, "tvQPStartupUpdQ6", "etQPStartupUpdQ6Hint");
		Question newQPStartup7 = new Question(startupQset, "tvQPStartupUpdQ7", "etQPStartupUpdQ7Hint");
		Question newQPStartup8 = new Question(startupQset, "tvQPStartupUpdQ8", "etQPStartupUpdQ8Hint");
		MyMethods.qQPStartup1 = newQPStartup1;
		MyMethods.qQPStartup2 = newQPStartup2;
		MyMethods.qQPStartup3 = newQPStartup3;
		MyMethods.qQPStartup4 = newQPStartup4;
		MyMethods.qQPStartup5 = newQPStartup5;
		MyMethods.qQPStartup6 = newQPStartup6;
		MyMethods.qQPStartup7 = newQPStartup7;
		MyMethods.qQPStartup8 = newQPStartup8;
		newQPStartup1.save();
		newQPStartup2.save();
		newQPStartup3.save();
		newQPStartup4.save();
		newQPStartup5.save();
		newQPStartup6.save();
		newQPStartup7.save();
		newQPStartup8.save();
	}

	/**
	 * Builds the user's own set from eight stored preference strings, titled from a string
	 * resource. Its author differs from the built-in ones only in the last argument, true here.
	 * The 4-argument constructor with false makes the set not app-provided but still default, so
	 * addAllToIdea links it as active.
	 */
	public static void createUserQset(Context context) {
		User qsetAuthor = new User("", "", "", "", true);
		qsetAuthor.save();
		Resources resources = context.getResources();
		String qTitle = resources.getString(R.string.qYourOwnQs);
		Qset qsetOwn = new Qset(qTitle, "", qsetAuthor, false);
		qsetOwn.save();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference reads as the given default, so all eight questions are created
		// whether or not the user wrote any.
		String thirdQ1String = preferences.getString("ThirdQ1String", "");
		String thirdQ2String = preferences.getString("ThirdQ2String", "");
		String thirdQ3String = preferences.getString("ThirdQ3String", "");
		String thirdQ4String = preferences.getString("ThirdQ4String", "");
		String thirdQ5String = preferences.getString("ThirdQ5String", "");
		String thirdQ6String = preferences.getString("ThirdQ6String", "");
		String thirdQ7String = preferences.getString("ThirdQ7String", "");
		String thirdQ8String = preferences.getString("ThirdQ8String", "");
		// Without any own questions, the first one points the user to the settings
		if (thirdQ1String != null && thirdQ2String != null && thirdQ3String != null && thirdQ4String != null && thirdQ5String != null && thirdQ6String != null && thirdQ7String != null && thirdQ8String != null) {
			// The first question is replaced only when all eight are empty. If any one has text,
			// the empty ones are still saved as questions with empty text.
			if (thirdQ1String.equals("") && thirdQ2String.equals("") && thirdQ3String.equals("") && thirdQ4String.equals("") && thirdQ5String.equals("") && thirdQ6String.equals("") && thirdQ7String.equals("") && thirdQ8String.equals("")) {
				thirdQ1String = resources.getString(R.string.bThirdToSettings);
			}
		}
		Question newQOwn1 = new Question(qsetOwn, thirdQ1String, "");
		Question newQOwn2 = new Question(qsetOwn, thirdQ2String, "");
		Question newQOwn3 = new Question(qsetOwn, thirdQ3String, "");
		Question newQOwn4 = new Question(qsetOwn, thirdQ4String, "");
		Question newQOwn5 = new Question(qsetOwn, thirdQ5String, "");
		Question newQOwn6 = new Question(qsetOwn, thirdQ6String, "");
		Question newQOwn7 = new Question(qsetOwn, thirdQ7String, "");
		Question newQOwn8 = new Question(qsetOwn, thirdQ8String, "");
		newQOwn1.save();
		newQOwn2.save();
		newQOwn3.save();
		newQOwn4.save();
		newQOwn5.save();
		newQOwn6.save();
		newQOwn7.save();
		newQOwn8.save();
	}

	@Column(name = "name")
	public String name;

	@Column(name = "description")
	public String description;

	/**
	 * Set only by the constructors: the user's own set gets false, and every built-in set gets
	 * true.
	 */
	@Column(name = "isProvidedByApp")
	public Boolean providedByApp;

	/**
	 * Decides whether addAllToIdea and Idea.addQset link the set as active or passive.
	 */
	@Column(name = "isDefaultSet")
	public Boolean defaultSet;

	@Column(name = "author", index = true)
	public User author;

	public static List<Qset> getAllByName() {
		return new Select()
				.all()
				.from(Qset.class)
				.orderBy("name ASC")
				.execute();
	}

	/**
	 * Every set made by createDefaultQsets is default, so those sets are left out here unless
	 * setDefaultSet changed them and they were saved.
	 */
	public static List<Qset> getNonDefaultQsets() {
		return new Select()
				.all()
				.from(Qset.class)
				.where("isDefaultSet = ?", false)
				.orderBy("name ASC")
				.execute();
	}

	// Selects the qsets whose isProvidedByApp column is 1
	public static List<Qset> getAppProvidedQsets() {
		return new Select()
				.all()
				.from(Qset.class)
				.where("isProvidedByApp = ?", 1)
				.orderBy("name ASC")
				.execute();
	}

	/**
	 * Returns the questions whose parentQset column holds this set's id, in database order.
	 */
	public List<Question> getQuestions() {
		return new Select()
				.from(Question.class)
				.where("parentQset = ?", getId())
				.execute();
	}

	/**
	 * allQsets is the list last read by addAllToIdea. The other fields hold the sets made by the
	 * most recent create calls.
	 */
	public static List<Qset> allQsets;
	public static Qset appQset;
	public static Qset businessQset;
	public static Qset doingQset;
	public static Qset personalQset;
	public static Qset startupQset;
	public static Qset otherQset;

	/**
	 * Sets both flags explicitly; this is the only constructor that can create a non-default set.
	 */
	public Qset(String name, String description, User author, Boolean providedByApp, Boolean isDefaultSet) {
		super();
		this.name = name;
		this.description = description;
		this.author = author;
		this.providedByApp = providedByApp;
		this.defaultSet = isDefaultSet;
	}

	/**
	 * Always marks the set as default, whatever the caller passes for providedByApp.
	 */
	public Qset(String name, String description, User author, Boolean providedByApp) {
		super();
		this.name = name;
		this.description = description;
		this.author = author;
		this.providedByApp = providedByApp;
		this.defaultSet = true;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getDefaultSet() {
		return defaultSet;
	}

	public Boolean getProvidedByApp() {
		return providedByApp;
	}

	/**
	 * Returns the same value as getProvidedByApp; likewise getIsDefaultSet matches getDefaultSet.
	 */
	public Boolean isProvidedByApp() {
		return providedByApp;
	}

	public Boolean getIsDefaultSet() {
		return defaultSet;
	}

	public String getName() {
		return name;
	}

	/**
	 * Loads every row only to test for emptiness. The local list shadows the static allQsets and
	 * leaves it untouched.
	 */
	public static Boolean hasAnyQsets() {
		List<Qset> allQsets = new Select()
				.all()
				.from(Qset.class)
				.execute();
		return !allQsets.isEmpty();
	}

	/**
	 * Changes only the field in memory; save must be called to persist it.
	 */
	public void setDefaultSet(Boolean defaultSet) {
		this.defaultSet = defaultSet;
	}

	public void setName(String name) {
		this.name = name;
	}

}
