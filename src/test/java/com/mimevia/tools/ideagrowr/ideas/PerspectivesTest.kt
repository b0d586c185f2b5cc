/*
 * Robolectric tests for perspectives: adding the predefined ones and creating own ones from the
 * all-ideas sort dialog, editing and deleting them on the create screen, and listing them on the
 * manage screen. Tests reach dialogs through ShadowDialog's latest dialog and read messages
 * through ShadowToast, so every click that opens a dialog is followed by draining the main looper.
 * Results are checked against Perspective, PerspectiveLabel and IdeaPerspectiveValue rows, and
 * against the grouped idea list of AllIdeasActivity.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.ideas.IdeaListItem
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import com.mimevia.tools.ideagrowr.perspectives.CreateOwnPerspectiveActivity
import com.mimevia.tools.ideagrowr.perspectives.ManageOwnPerspectivesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Predefined and own perspectives, editing and deleting them, the manage list. */
@RunWith(RobolectricTestRunner::class)
class PerspectivesTest {

    @Before
    fun setUp() = IdeasKit.setUp()

    @After
    fun tearDown() = AppTestSupport.release()

    private fun latestDialog(): Dialog {
        // Dialogs can be shown by posted work, so the looper is drained before asking for the
        // latest one.
        AppTestSupport.idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun names(a: AllIdeasActivity): List<String> {
        val adapter = a.findViewById<ListView>(R.id.lvAllIdeasListView).adapter
        // Group headers show as "[label]" and ideas by name, so one list gives the grouping and
        // its order.
        return (0 until adapter.count).map { adapter.getItem(it) as IdeaListItem }.map { if (it.isLabel) "[${it.perspectiveLabel}]" else it.name }
    }

    /** "Add perspective" is the first entry of the sort dialog. */
    private fun addPerspective(a: AllIdeasActivity): Dialog {
        a.findViewById<Button>(R.id.bSortPerspectives).performClick()
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        return latestDialog()
    }

    private fun labels(p: Perspective) = p.labels.map { it.name }

    /**
     * The list has a header, so rows come from the wrapped adapter; each row is built fresh
     * through getView and its click listeners are the adapter's.
     */
    private fun labelRow(a: CreateOwnPerspectiveActivity, text: String): View {
        val list = a.findViewById<ListView>(R.id.lvCreatePerspectiveLabels)
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        val rows = (0 until adapter.count).map { adapter.getView(it, null, list) }
        return rows.first { it.findViewById<TextView>(R.id.tvCreatePerspectiveLabel).text.toString() == text }
    }

    /** Types [text] into the label dialog that [open] brings up and saves it. */
    private fun labelDialog(open: () -> Unit, text: String) {
        open()
        val dialog = latestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etSetLabelInDialog).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    private fun editScreen(p: Perspective): ActivityController<CreateOwnPerspectiveActivity> {
        val manage = IdeasKit.start(ManageOwnPerspectivesActivity::class.java).get()
        val list = manage.findViewById<ListView>(R.id.lvManageOwnPerspectives)
        // Entry 0 of the manage list is not a perspective, so the search starts at 1.
        val position = (1 until list.adapter.count).first { list.adapter.getItem(it) == p.name }
        list.performItemClick(null, position, 0)
        return IdeasKit.follow(manage, CreateOwnPerspectiveActivity::class.java)
    }

    @Test
    fun predefinedPerspectivesAreAddedFromTheListUntilAllExist() {
        IdeasKit.idea("Apple")
        val a = IdeasKit.start(AllIdeasActivity::class.java).get()
        // Adding Idea status also groups the list by it and shows a hint toast.
        addPerspective(a).findViewById<Button>(R.id.bAddIdeaStatus).performClick()
        AppTestSupport.idle()
        assertEquals(a.getString(R.string.toast_tap_edit_status), ShadowToast.getTextOfLatestToast())
        // Labels appear alphabetically, then "Other" last; Apple has no label and is listed after
        // it.
        assertEquals(listOf("[Done]", "[Dropped]", "[In progress]", "[New]", "[On hold]", "[Thinking it over]", "[Other]", "Apple"), names(a))

        // Adding Categories switches the grouping to its labels.
        addPerspective(a).findViewById<Button>(R.id.bAddCategories).performClick()
        AppTestSupport.idle()
        assertEquals(listOf("[Business]", "[Hobby]", "[Home]", "[Private]", "[Work]", "[Other]", "Apple"), names(a))
        assertEquals(listOf("Categories", "Idea status"), Perspective.loadAll().map { it.name })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ibEditPerspective).visibility)

        // With both present, "add" goes straight to creating an own perspective.
        a.findViewById<Button>(R.id.bSortPerspectives).performClick()
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        AppTestSupport.idle()
        val create = IdeasKit.started(a, CreateOwnPerspectiveActivity::class.java)
        assertEquals(2, Perspective.loadAll().size)
    }

    @Test
    fun ownPerspectiveNeedsANameAndALabel() {
        val a = IdeasKit.start(AllIdeasActivity::class.java).get()
        addPerspective(a).findViewById<Button>(R.id.bCreateOwnPerspective).performClick()
        val create = IdeasKit.follow(a, CreateOwnPerspectiveActivity::class.java).get()
        val save = create.findViewById<Button>(R.id.bCreateOwnPerspectiveSave)
        // Saving with neither name nor label shows the not-ready toast.
        save.performClick()
        assertEquals(create.getString(R.string.toastPerspectiveNotReadyToSave), ShadowToast.getTextOfLatestToast())
        create.findViewById<EditText>(R.id.etCreateOwnPerspectiveName).setText("Effort")
        // Cleared so the next check can only pass on a toast from the second click.
        ShadowToast.reset()
        // A name alone is still not enough: no perspective is stored and the screen stays open.
        save.performClick()
        assertEquals(create.getString(R.string.toastPerspectiveNotReadyToSave), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)
        assertEquals(0, Perspective.loadAll().size)

        val add = create.findViewById<TextView>(R.id.tvCreateOwnPerspectiveAddLabel)
        labelDialog({ add.performClick() }, "Small")
        labelDialog({ add.performClick() }, "Big")
        // The blank first row is filled in by tapping it.
        labelDialog({ labelRow(create, "").findViewById<TextView>(R.id.tvCreatePerspectiveLabel).performClick() }, "Medium")
        // Saves through the menu item instead of the save button.
        IdeasKit.menu(create, R.id.action_save_perspective)

        assertTrue(create.isFinishing)
        val saved = Perspective.loadAll().single()
        assertEquals("Effort", saved.name)
        // The default checkbox was never ticked.
        assertFalse(saved.defaultPerspective)
        // Labels come back sorted by name, not in the order they were typed.
        assertEquals(listOf("Big", "Medium", "Small"), labels(saved))
    }

    @Test
    fun editingAPerspectiveRenamesItsLabelsAndDropsRemovedValues() {
        val apple = IdeasKit.idea("Apple")
        val banana = IdeasKit.idea("Banana")
        val effort = IdeasKit.perspective("Effort", "Big", "Small")
        IdeasKit.setLabel(apple, effort, "Big")
        IdeasKit.setLabel(banana, effort, "Small")

        val edit = editScreen(effort).get()
        val name = edit.findViewById<EditText>(R.id.etCreateOwnPerspectiveName)
        assertEquals("Effort", name.text.toString())
        val isDefault = edit.findViewById<CheckBox>(R.id.cbCreateOwnPerspectiveDefault)
        assertFalse(isDefault.isChecked)

        name.setText("Effort size")
        isDefault.isChecked = true
        // Renames "Big" to "Large"; the idea value that used "Big" should follow the rename.
        labelDialog({ labelRow(edit, "Big").findViewById<TextView>(R.id.tvCreatePerspectiveLabel).performClick() }, "Large")
        // Removing a label with values shows the explanation of what will be lost.
        labelRow(edit, "Small").findViewById<ImageButton>(R.id.ibRemoveLabel).performClick()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.tvEditPerspectiveExplainConsequences).visibility)
        labelDialog({ edit.findViewById<TextView>(R.id.tvCreateOwnPerspectiveAddLabel).performClick() }, "Tiny")
        edit.findViewById<Button>(R.id.bCreateOwnPerspectiveSave).performClick()

        assertTrue(edit.isFinishing)
        val saved = Perspective.loadAll().single()
        assertEquals("Effort size", saved.name)
        assertTrue(saved.defaultPerspective)
        assertEquals(listOf("Large", "Tiny"), labels(saved))
        assertEquals("Large", IdeaPerspectiveValue.findByIdea(apple).single().perspectiveLabel.name)
        // Banana's value pointed to the removed label and is dropped on save.
        assertEquals(0, IdeaPerspectiveValue.findByIdea(banana).size)
    }

    @Test
    fun deletingAPerspectiveRemovesItsLabelsAndValues() {
        val apple = IdeasKit.idea("Apple")
        val effort = IdeasKit.perspective("Effort", "Big", "Small")
        val kept = IdeasKit.perspective("Season", "Summer")
        IdeasKit.setLabel(apple, effort, "Big")
        IdeasKit.setLabel(apple, kept, "Summer")

        // The edit screen turns before the delete.
        val edit = editScreen(effort).recreate().get()
        IdeasKit.menu(edit, R.id.action_delete_perspective)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()

        assertTrue(edit.isFinishing)
        assertEquals(edit.getString(R.string.wPerspectiveDeleted), ShadowToast.getTextOfLatestToast())
        // Only the other perspective, its label and Apple's value for it remain.
        assertEquals(listOf("Season"), Perspective.loadAll().map { it.name })
        assertEquals(listOf("Summer"), Select().from(PerspectiveLabel::class.java).execute<PerspectiveLabel>().map { it.name })
        assertEquals("Summer", IdeaPerspectiveValue.findByIdea(apple).single().perspectiveLabel.name)
    }

    @Test
    fun manageListShowsThePerspectivesAndOpensEach() {
        // Created before Alpha, but the manage list sorts by name.
        IdeasKit.perspective("Zeta", "One")
        val alpha = IdeasKit.perspective("Alpha", "One")
        val a = IdeasKit.start(AllIdeasActivity::class.java).get()
        addPerspective(a).findViewById<TextView>(R.id.tvToManagePerspectives).performClick()
        val manage = IdeasKit.follow(a, ManageOwnPerspectivesActivity::class.java).get()
        val list = manage.findViewById<ListView>(R.id.lvManageOwnPerspectives)
        assertEquals(listOf("Alpha", "Zeta"), (1 until list.adapter.count).map { list.adapter.getItem(it) })

        // Add a predefined one through the create button's dialog: the list shows it at once.
        manage.findViewById<Button>(R.id.bManagePerspectivesCreateNew).performClick()
        // Entry 1 of the create button's dialog adds Idea status, which appears at once in its
        // sorted place.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        AppTestSupport.idle()
        assertEquals(listOf("Alpha", "Idea status", "Zeta"), (1 until list.adapter.count).map { list.adapter.getItem(it) })

        list.performItemClick(null, 1, 0)
        // peekNextStartedActivity leaves the intent in the queue so follow can still open it.
        assertEquals(alpha.id, shadowOf(manage).peekNextStartedActivity()
            .getLongExtra(ManageOwnPerspectivesActivity.PERSPECTIVE_ID_LABEL, -1))
        val edit = IdeasKit.follow(manage, CreateOwnPerspectiveActivity::class.java).get()
        assertEquals("Alpha", edit.findViewById<EditText>(R.id.etCreateOwnPerspectiveName).text.toString())
    }
}
