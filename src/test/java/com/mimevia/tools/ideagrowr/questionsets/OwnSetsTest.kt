/*
 * Tests the screens for own question sets. ManageOwnSetsActivity lists the own sets and starts
 * CreateOwnSetActivity, either empty from the create button or menu item, or in edit mode when a
 * row is tapped. The helpers reach each screen as a user would, by building it from the intent the
 * previous screen recorded as started. They fill the question dialog that an add or row tap opens.
 * Results are read directly from the database with ActiveAndroid Select queries on Qset, Question,
 * IdeaQset and Answer rows. A rotation is simulated by saving the instance state into a Bundle and
 * building a new activity from the same intent with that Bundle.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.app.AlertDialog
import android.app.Instrumentation
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.idea.CreateIdeaActivity
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.answers
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.link
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Managing own sets: create, edit and delete an own set. */
@RunWith(RobolectricTestRunner::class)
class OwnSetsTest {

    @Before
    fun setUp() = QsetTestSupport.freshController()

    @After
    fun tearDown() = AppTestSupport.release()

    private fun manage(): ManageOwnSetsActivity {
        // Builds the manage screen and runs posted work before its list is read.
        val m = Robolectric.buildActivity(ManageOwnSetsActivity::class.java).setup().get()
        AppTestSupport.idle()
        return m
    }

    private fun manageNames(m: ManageOwnSetsActivity): List<String> {
        val lv = m.findViewById<ListView>(R.id.lvManageOwnSets)
        // Starts at headerViewsCount so header rows are skipped; each row's name is taken as the
        // toString of its adapter item.
        return (lv.headerViewsCount until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
    }

    /** Taps the row of this set on the manage list and opens the screen it starts. */
    private fun openFromManage(m: ManageOwnSetsActivity, name: String): CreateOwnSetActivity {
        val lv = m.findViewById<ListView>(R.id.lvManageOwnSets)
        // Searches from position 0, headers included, and clicks the adapter position of the first
        // match. The safe call lets header positions, whose item may be null, fail the match
        // without a crash.
        val pos = (0 until lv.adapter.count).first { lv.adapter.getItem(it)?.toString() == name }
        lv.performItemClick(null, pos, pos.toLong())
        return start(shadowOf(m).nextStartedActivity)
    }

    private fun start(intent: Intent): CreateOwnSetActivity {
        // Checks the intent's target first, so a wrong screen fails here rather than at a later
        // view lookup.
        assertEquals(CreateOwnSetActivity::class.java.name, intent.component!!.className)
        val a = Robolectric.buildActivity(CreateOwnSetActivity::class.java, intent).setup().get()
        AppTestSupport.idle()
        return a
    }

    /** Types text into the question dialog that the last tap opened and presses Save. */
    private fun answerQuestionDialog(a: CreateOwnSetActivity, text: String) {
        AppTestSupport.idle()
        // Takes the newest question dialog fragment, since earlier ones may still be held by the
        // fragment manager.
        val f = a.supportFragmentManager.fragments.filterIsInstance<DialogSetQuestion>().last()
        val d = f.dialog as AlertDialog
        d.findViewById<EditText>(R.id.etSetQuesionInDialog).setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    private fun addQuestion(a: CreateOwnSetActivity, text: String) {
        a.findViewById<View>(R.id.tvCreateOwnSetAddQuestion).performClick()
        answerQuestionDialog(a, text)
    }

    private fun rows(a: CreateOwnSetActivity): List<TextView> {
        val lv = a.findViewById<ListView>(R.id.lvCreateSetQuestions)
        // Measures and lays out the list at 480 by 4000 pixels so the adapter makes row views for
        // its items. The tall height lets all rows fit, and views then collects the TextViews
        // carrying the question id.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        lv.layout(0, 0, 480, 4000)
        return views(lv, TextView::class.java, R.id.tvCreateSetQuestion)
    }

    /**
     * Empty texts are dropped, so only real questions are compared.
     */
    private fun questionTexts(a: CreateOwnSetActivity) = rows(a).map { it.text.toString() }.filter { it != "" }

    private fun removeButton(a: CreateOwnSetActivity, text: String): ImageButton {
        // The remove button lives in the same row as the question text, reached through the text
        // view's parent.
        val row = rows(a).first { it.text.toString() == text }.parent as View
        return row.findViewById(R.id.ibRemoveQuestion)
    }

    private fun state(a: CreateOwnSetActivity): Bundle {
        val bundle = Bundle()
        // Calls the activity's save-instance-state step through Instrumentation, giving the Bundle
        // a rotation would pass to the new activity.
        Instrumentation().callActivityOnSaveInstanceState(a, bundle)
        return bundle
    }

    /**
     * executeSingle yields null when no set has the name, which the rename and delete checks rely
     * on.
     */
    private fun setNamed(name: String): Qset? = Select().from(Qset::class.java).where("name = ?", name).executeSingle()

    private fun userQuestions(q: Qset) = q.questions.map { it.userQuestion }

    /** Creates an own set from the manage screen's create button, as a user does, and returns it. */
    private fun createSet(name: String, vararg questions: String): Qset {
        val m = manage()
        m.findViewById<View>(R.id.bManageSetsCreateSet).performClick()
        val a = start(shadowOf(m).nextStartedActivity)
        a.findViewById<EditText>(R.id.etCreateOwnSetName).setText(name)
        questions.forEach { addQuestion(a, it) }
        a.findViewById<View>(R.id.bCreateOwnSetSave).performClick()
        // Saves through the button and reads the set back by name; !! fails the test if the save
        // stored nothing.
        return setNamed(name)!!
    }

    @Test
    fun manageListShowsOwnSetsAndOpensThemForEditing() {
        val m = manage()
        // At first only the built-in own-questions set is listed. Tapping it opens edit mode with
        // its name, its one filled question and the edit title.
        assertEquals(listOf(m.getString(R.string.qYourOwnQs)), manageNames(m))
        val edit = openFromManage(m, m.getString(R.string.qYourOwnQs))
        assertEquals(CreateOwnSetActivity.SetMode.EDIT, edit.getSetMode())
        assertEquals(m.getString(R.string.qYourOwnQs), edit.findViewById<EditText>(R.id.etCreateOwnSetName).text.toString())
        assertEquals(listOf(m.getString(R.string.bThirdToSettings)), questionTexts(edit))
        assertEquals(edit.getString(R.string.title_activity_edit_set), edit.supportActionBar!!.title)
    }

    @Test
    fun createSetNeedsNameAndQuestionThenLinksEveryIdea() {
        val garden = QsetTestSupport.idea("Garden robot")
        val boat = QsetTestSupport.idea("Paper boat")
        val m = manage()
        m.findViewById<View>(R.id.bManageSetsCreateSet).performClick()
        val a = start(shadowOf(m).nextStartedActivity)
        assertEquals(a.getString(R.string.bManageSetsCreateSet), a.supportActionBar!!.title)

        // Empty name and no question: the toast, nothing stored.
        a.findViewById<View>(R.id.bCreateOwnSetSave).performClick()
        assertEquals(a.getString(R.string.toastSetNotReadyToSave), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.etCreateOwnSetName).setText("Money")
        // With a name but still no question, the menu save is refused too. That gives a second
        // toast, and the Qset table keeps its eight rows.
        shadowOf(a).clickMenuItem(R.id.action_save_set)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(8, Select().from(Qset::class.java).count())

        addQuestion(a, "What does it cost?")
        addQuestion(a, "Who pays?")
        // An empty question text does not turn up among the shown question texts.
        addQuestion(a, "")
        assertEquals(listOf("What does it cost?", "Who pays?"), questionTexts(a))
        // The default box makes the new set active for every existing idea.
        a.findViewById<CheckBox>(R.id.cbCreateOwnSetDefault).isChecked = true
        a.findViewById<View>(R.id.bCreateOwnSetSave).performClick()
        assertTrue(a.isFinishing)

        val money = setNamed("Money")!!
        assertEquals(false, money.providedByApp)
        assertEquals(true, money.defaultSet)
        assertEquals(listOf("What does it cost?", "Who pays?"), userQuestions(money))
        // Both ideas existed before the set was saved, and each got an active link.
        assertEquals("active", link(garden, money).status)
        assertEquals("active", link(boat, money).status)
        // Compared sorted, since only the names matter, not their order on the list.
        assertEquals(listOf(m.getString(R.string.qYourOwnQs), "Money").sorted(), manageNames(manage()).sorted())

        // A second set, not default, from the menu: passive on every idea.
        shadowOf(m).clickMenuItem(R.id.action_create_set)
        val b = start(shadowOf(m).nextStartedActivity)
        b.findViewById<EditText>(R.id.etCreateOwnSetName).setText("Team")
        addQuestion(b, "Who joins?")
        shadowOf(b).clickMenuItem(R.id.action_save_set)
        // A set saved without the default box gets passive links.
        assertEquals("passive", link(garden, setNamed("Team")!!).status)
    }

    @Test
    fun setsCreatedOrChangedInASessionReachIdeasCreatedLater() {
        QsetTestSupport.idea("First idea")
        // The idea exists before the set is created, so the set is linked to an earlier idea, and
        // a later idea is checked below.
        createSet("Later set", "Does it last?")
        val ownName = AppTestSupport.app().getString(R.string.qYourOwnQs)

        // The new set becomes a default set, the own questions set stops being one.
        for ((name, default) in listOf("Later set" to true, ownName to false)) {
            // Each pass opens the set from a new manage screen, sets the default box and saves.
            val e = openFromManage(manage(), name)
            e.findViewById<CheckBox>(R.id.cbCreateOwnSetDefault).isChecked = default
            e.findViewById<View>(R.id.bCreateOwnSetSave).performClick()
        }
        val own = setNamed(ownName)!!

        // The later idea is made through CreateIdeaActivity, as a user does, so its links come
        // from that screen's own setup.
        val create = Robolectric.buildActivity(CreateIdeaActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.etNameIdea).setText("Second idea")
        create.findViewById<View>(R.id.bGoToOverview).performClick()
        val second = Idea.getAllIdeas().first { it.name == "Second idea" }
        assertEquals("active", link(second, setNamed("Later set")!!).status)
        assertEquals("passive", link(second, own).status)
        // The new idea gets one link per set: the eight earlier sets plus Later set make 9.
        assertEquals(8 + 1, Select().from(IdeaQset::class.java).where("idea = ?", second.id).count())
    }

    @Test
    fun editRenamesChangesDefaultEditsAddsAndRemovesQuestions() {
        val idea = QsetTestSupport.idea("Tea timer")
        // Three questions: the first gets a two-line answer, the second an empty answer and the
        // third a plain one.
        val qs = createSet("Checks", "Is it safe?", "Is it cheap?", "Is it fun?").questions
        Answer(idea, qs[0], "Yes,\nif closed").save()
        Answer(idea, qs[1], "").save()
        Answer(idea, qs[2], "Very").save()

        val e = openFromManage(manage(), "Checks")
        assertEquals(listOf("Is it safe?", "Is it cheap?", "Is it fun?"), questionTexts(e))
        e.findViewById<EditText>(R.id.etCreateOwnSetName).setText("Checks 2")
        e.findViewById<CheckBox>(R.id.cbCreateOwnSetDefault).isChecked = false
        // Tapping a row opens the question dialog, here used to edit that question's text.
        rows(e).first { it.text == "Is it fun?" }.performClick()
        answerQuestionDialog(e, "Is it great fun?")
        addQuestion(e, "Is it legal?")
        removeButton(e, "Is it safe?").performClick()
        // Once a question is removed, the explanation of the consequences is shown.
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.tvEditSetExplainConsequences).visibility)
        // The screen turns: the name, flag, list and removals stay.
        val turned = Robolectric.buildActivity(CreateOwnSetActivity::class.java, e.intent).setup(state(e)).get()
        // A removal after the rotation adds to the one made before it, leaving two questions.
        removeButton(turned, "Is it cheap?").performClick()
        assertEquals(listOf("Is it great fun?", "Is it legal?"), questionTexts(turned))
        assertEquals("Checks 2", turned.findViewById<EditText>(R.id.etCreateOwnSetName).text.toString())
        shadowOf(turned).clickMenuItem(R.id.action_save_set)
        assertTrue(turned.isFinishing)

        // No set keeps the old name.
        assertNull(setNamed("Checks"))
        val renamed = setNamed("Checks 2")!!
        assertEquals(false, renamed.defaultSet)
        assertEquals(listOf("Is it great fun?", "Is it legal?"), userQuestions(renamed))
        // The removed question's answer became a note "question" newline "answer"; the empty one went.
        val texts = answers(idea).map { it.text to (it.relatedQuestion == null) }
        // The removed "Is it safe?" answer became a note with no question, its text being the
        // question, a newline and the answer; texts.toString() is the failure message, so all
        // pairs show.
        assertTrue(texts.toString(), texts.contains("Is it safe?\nYes,\nif closed" to true))
        assertTrue(texts.contains("Very" to false))
        // "Is it cheap?" held only an empty answer, which went without a note, leaving the note
        // and "Very".
        assertEquals(2, texts.size)
        // Of the two stored rows, countAnswers counts one.
        assertEquals(1, idea.countAnswers())
    }

    @Test
    fun deleteRemovesSetQuestionsLinksAndKeepsAnswersAsNotes() {
        val idea = QsetTestSupport.idea("Bike bell")
        val set = createSet("Risks", "What can break?", "Who complains?")
        val qs = set.questions
        // One filled and one empty answer, to check which of them survives the delete.
        Answer(idea, qs[0], "The spring").save()
        Answer(idea, qs[1], "").save()

        // The edit screen turns before the delete.
        val first = openFromManage(manage(), "Risks")
        // The delete happens on the rebuilt screen, so its edit mode has to come through the saved
        // state.
        val e = Robolectric.buildActivity(CreateOwnSetActivity::class.java, first.intent).setup(state(first)).get()
        shadowOf(e).clickMenuItem(R.id.action_delete_set)
        AppTestSupport.idle()
        // The confirmation is a dialog fragment tagged "deleteSetDialog"; its positive button
        // deletes the set.
        val d = (e.supportFragmentManager.findFragmentByTag("deleteSetDialog") as DialogFragment).dialog as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        assertTrue(e.isFinishing)
        assertEquals(e.getString(R.string.wSetDeleted), ShadowToast.getTextOfLatestToast())
        assertNull(setNamed("Risks"))
        // No question keeps the deleted id as parentQset, and no IdeaQset link keeps it as qset.
        assertEquals(0, Select().from(Question::class.java).where("parentQset = ?", set.id).count())
        assertEquals(0, Select().from(IdeaQset::class.java).where("qset = ?", set.id).count())
        // Only the filled answer survives, as a note with the text "question", newline, "answer";
        // the empty one is gone.
        assertEquals(listOf("What can break?\nThe spring"), answers(idea).map { it.text })
        assertEquals(listOf(e.getString(R.string.qYourOwnQs)), manageNames(manage()))
    }
}
