/*
 * Robolectric tests of AllIdeasActivity over data made through IdeasKit. The helpers read rows as
 * IdeaListItems straight from the ListView's adapter. They open list dialogs through ShadowDialog
 * and pick their items by position, and they bind RecyclerView chips by hand before clicking them.
 * The tests cover the row display and display options, search and tag filtering, the sort orders
 * and how a choice is kept, grouping by a perspective with its edit mode, and the fallback when
 * the chosen perspective is deleted.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ideas.IdeaListItem
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.GregorianCalendar

/** The all-ideas list, its sort orders and the perspectives in it. */
@RunWith(RobolectricTestRunner::class)
class AllIdeasTest {

    @Before
    fun setUp() = IdeasKit.setUp()

    @After
    fun tearDown() = AppTestSupport.release()

    private fun list(a: AllIdeasActivity) = a.findViewById<ListView>(R.id.lvAllIdeasListView)

    /**
     * Reads adapter items rather than views, so rows off screen and heading rows are included.
     */
    private fun rows(a: AllIdeasActivity) = list(a).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) as IdeaListItem } }

    /** Idea names, perspective headings in brackets. */
    private fun names(a: AllIdeasActivity) = rows(a).map { if (it.isLabel) "[${it.perspectiveLabel}]" else it.name }

    /** Headings with the set of ideas under each, in list order. */
    private fun groups(a: AllIdeasActivity): List<Pair<String, Set<String>>> {
        val result = ArrayList<Pair<String, MutableSet<String>>>()
        // A heading opens a new group and each idea joins the last group. An idea before any
        // heading would make last() throw.
        for (r in rows(a)) if (r.isLabel) result.add(r.perspectiveLabel to LinkedHashSet()) else result.last().second.add(r.name)
        return result
    }

    /** The row view of an idea as the list shows it. */
    private fun row(a: AllIdeasActivity, name: String): View {
        val position = rows(a).indexOfFirst { it.name == name && !it.isLabel }
        // A null convertView makes the adapter build a fresh row. The position is -1 when no idea
        // has that name.
        return list(a).adapter.getView(position, null, list(a))
    }

    private fun tap(a: AllIdeasActivity, name: String) {
        val position = rows(a).indexOfFirst { it.name == name && !it.isLabel }
        // Calls the list's item-click listener with no view and id 0, as a tap on that row would.
        list(a).performItemClick(null, position, 0)
        AppTestSupport.idle()
    }

    private fun latestListDialog(): AlertDialog {
        // Idles first so a dialog shown by posted work exists before the latest dialog is read.
        AppTestSupport.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * option is the position in the sort dialog. Below, 1 to 9 are sort orders and 10 is the only
     * perspective created.
     */
    private fun choose(a: AllIdeasActivity, option: Int) {
        a.findViewById<Button>(R.id.bSortPerspectives).performClick()
        shadowOf(latestListDialog()).clickOnItem(option)
        AppTestSupport.idle()
    }

    private fun clickChip(rv: RecyclerView, text: String) {
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each chip is created and bound directly through the adapter, so every item has a view
        // without relying on the RecyclerView's layout pass.
        val chips = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView as TextView
        }
        // first() throws when no chip has exactly that text.
        chips.first { it.text == text }.performClick()
        AppTestSupport.idle()
    }

    private fun visible(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun openFromMain(): ActivityController<AllIdeasActivity> {
        val main = IdeasKit.start(MainActivity::class.java).get()
        val button = main.findViewById<Button>(R.id.bMainAllIdeas)
        // The main screen's button shows the idea count, 3 for the ideas each caller creates.
        assertTrue(button.text.contains("3"))
        button.performClick()
        return IdeasKit.follow(main, AllIdeasActivity::class.java)
    }

    @Test
    fun listShowsRowsAndFiltersBySearchAndTags() {
        // Tags: the kettle has #energy and #kitchen, the garden has #Energy, and the lamp has
        // none.
        val kettle = IdeasKit.idea("Solar kettle", "Boils water #energy #kitchen", star = true)
        IdeasKit.idea("Roof garden", "Herbs and #Energy")
        IdeasKit.idea("Bike lamp", "Dynamo light")
        Answer(kettle, "one").save()
        Answer(kettle, "two").save()

        val opened = openFromMain()
        val a = opened.get()
        // The default order is by name, A to Z.
        assertEquals(listOf("Bike lamp", "Roof garden", "Solar kettle"), names(a))
        val kettleRow = row(a, "Solar kettle")
        assertTrue(visible(kettleRow, R.id.ivAllIdeasNormalStar))
        // The secondary label is the kettle's answer count, 2 from the two Answers saved above.
        assertEquals("2", kettleRow.findViewById<TextView>(R.id.tvAllIdeasNormalSecondaryLabel).text.toString())
        assertTrue(visible(kettleRow, R.id.layIdeaTagsWrapper))
        assertTrue(!visible(kettleRow, R.id.tvAllIdeasIdeaDescription))
        val lampRow = row(a, "Bike lamp")
        assertTrue(!visible(lampRow, R.id.ivAllIdeasNormalStar))
        assertTrue(!visible(lampRow, R.id.tvAllIdeasNormalSecondaryLabel))

        // Display options: description on, then compact.
        a.findViewById<ImageButton>(R.id.bAllIdeasOptions).performClick()
        // Display option 1 turns descriptions on. The kettle's description shows without its tags,
        // "Boils water".
        shadowOf(latestListDialog()).clickOnItem(1)
        AppTestSupport.idle()
        val described = row(a, "Bike lamp")
        assertTrue(visible(described, R.id.tvAllIdeasIdeaDescription))
        assertEquals("Dynamo light", described.findViewById<TextView>(R.id.tvAllIdeasIdeaDescription).text.toString())
        assertEquals("Boils water", row(a, "Solar kettle").findViewById<TextView>(R.id.tvAllIdeasIdeaDescription).text.toString())
        a.findViewById<ImageButton>(R.id.bAllIdeasOptions).performClick()
        // Option 0 switches the rows to the small layout, which keeps the star.
        shadowOf(latestListDialog()).clickOnItem(0)
        AppTestSupport.idle()
        val compact = row(a, "Solar kettle")
        assertTrue(visible(compact, R.id.layAllIdeasSmall))
        assertTrue(!visible(compact, R.id.layAllIdeasNormal))
        assertTrue(visible(compact, R.id.ivAllIdeasSmallStar))

        // Search by name or description, any case.
        a.findViewById<ImageButton>(R.id.bAllIdeasSearch).performClick()
        val search = a.findViewById<EditText>(R.id.etAllIdeasSearch)
        search.setText("KETTLE")
        assertEquals(listOf("Solar kettle"), names(a))
        // "herbs" matches only the garden's description, so descriptions are searched as well as
        // names.
        search.setText("herbs")
        assertEquals(listOf("Roof garden"), names(a))

        // "#" lists the tags; a tag filters.
        search.setText("#")
        // "#" alone lists the tags. There are two chips, because #energy and #Energy count as one
        // tag next to #kitchen.
        val tags = a.findViewById<RecyclerView>(R.id.rvAllIdeaTags)
        assertEquals(View.VISIBLE, tags.visibility)
        assertEquals(2, tags.adapter!!.itemCount)
        clickChip(tags, "#energy")
        // The chip writes its tag into the search, and both spellings of energy match.
        assertEquals("#energy", search.text.toString())
        assertEquals(listOf("Roof garden", "Solar kettle"), names(a))

        // A tag chip in a row filters by that tag.
        a.findViewById<ImageButton>(R.id.bAllIdeasCloseSearch).performClick()
        // Closing the search brings back all three rows. The edit-perspective button stays hidden
        // without a perspective order.
        assertEquals(3, names(a).size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ibEditPerspective).visibility)
        // A chip inside a row reopens the search with that tag.
        clickChip(row(a, "Solar kettle").findViewById(R.id.rvIdeaTags), "#kitchen")
        assertEquals(View.VISIBLE, search.visibility)
        assertEquals(listOf("Solar kettle"), names(a))

        // A tap on a row opens the idea.
        tap(a, "Solar kettle")
        val overview = IdeasKit.started(a, OverviewActivity::class.java)
        assertEquals(kettle.id, overview.getLongExtra("ideaId", -1))
        // Back from the idea: the search still filters the rows.
        opened.pause().resume()
        AppTestSupport.idle()
        assertEquals(listOf("Solar kettle"), names(a))
    }

    @Test
    fun eachSortOrderOrdersTheIdeasAndIsKept() {
        // Month 0 is January, so day(d) is January d of that year in the default time zone.
        fun day(d: Int) = GregorianCalendar(2022, 0, d).timeInMillis
        // Data: apple is created on day 1, changed on day 5, with 1 answer. Banana is 2, 3, 3
        // answers, starred. cherry is 3, 4, no answers. Date is 4, 1, 2 answers, starred.
        val apple = IdeasKit.idea("apple", created = day(1), changed = day(5))
        val banana = IdeasKit.idea("Banana", created = day(2), changed = day(3), star = true)
        IdeasKit.idea("cherry", created = day(3), changed = day(4))
        val date = IdeasKit.idea("Date", created = day(4), changed = day(1), star = true)
        Answer(apple, "a").save()
        repeat(3) { Answer(banana, "b").save() }
        repeat(2) { Answer(date, "d").save() }
        // Date sorts show this dd-MM-yyyy text as the secondary label.
        fun shown(d: Int) = SimpleDateFormat("dd-MM-yyyy").format(day(d))

        val controller = IdeasKit.start(AllIdeasActivity::class.java)
        val a = controller.get()
        // Each triple holds an option, the expected names and the expected secondary labels. Name
        // order ignores case, so Banana falls between apple and cherry. For option 5, the change
        // days 5, 4, 3 and 1 give apple, cherry, Banana, Date.
        val expected = listOf(
            Triple(1, listOf("apple", "Banana", "cherry", "Date"), listOf("1", "3", "0", "2")),
            Triple(2, listOf("Date", "cherry", "Banana", "apple"), listOf("2", "0", "3", "1")),
            Triple(3, listOf("Date", "cherry", "Banana", "apple"), listOf(shown(4), shown(3), shown(2), shown(1))),
            Triple(4, listOf("apple", "Banana", "cherry", "Date"), listOf(shown(1), shown(2), shown(3), shown(4))),
            Triple(5, listOf("apple", "cherry", "Banana", "Date"), listOf(shown(5), shown(4), shown(3), shown(1))),
            Triple(6, listOf("Date", "Banana", "cherry", "apple"), listOf(shown(1), shown(3), shown(4), shown(5))),
            Triple(7, listOf("Banana", "Date", "apple", "cherry"), listOf("3", "2", "1", "0")),
            Triple(8, listOf("cherry", "apple", "Date", "Banana"), listOf("0", "1", "2", "3")))
        for ((option, order, labels) in expected) {
            choose(a, option)
            assertEquals("option $option", order, names(a))
            assertEquals("option $option", labels, rows(a).map { it.secondaryLabel })
        }
        choose(a, 9)
        // Starred first: only membership of the first two is checked, since their order among
        // themselves is not asserted.
        assertEquals(setOf("Banana", "Date"), names(a).take(2).toSet())
        assertTrue(a.findViewById<Button>(R.id.bSortPerspectives).text.endsWith(a.getString(R.string.sort_starred)))

        // The choice is kept when the list is opened again.
        choose(a, 7)
        // The activity is destroyed and a new one is started, so the order must come from stored
        // state, not from this instance.
        controller.pause().stop().destroy()
        val again = IdeasKit.start(AllIdeasActivity::class.java).get()
        assertEquals(listOf("Banana", "Date", "apple", "cherry"), names(again))
        // The button reads the word for sort, ": ", then the chosen order's name.
        assertEquals(again.getString(R.string.wSort) + ": " + again.getString(R.string.sort_notes_many),
            again.findViewById<Button>(R.id.bSortPerspectives).text.toString())
    }

    @Test
    fun perspectiveGroupsIdeasAndEditModeSetsLabels() {
        val apple = IdeasKit.idea("Apple")
        val banana = IdeasKit.idea("Banana")
        IdeasKit.idea("Cherry")
        IdeasKit.idea("Date")
        // One perspective with labels New and Done. Cherry and Date get no label.
        val status = IdeasKit.perspective("Idea status", "New", "Done")
        IdeasKit.setLabel(apple, status, "New")
        IdeasKit.setLabel(banana, status, "Done")

        val controller = IdeasKit.start(AllIdeasActivity::class.java)
        val a = controller.get()
        choose(a, 10)
        // The headings come Done, New, then Other, which holds the ideas with no label.
        assertEquals(listOf("Done" to setOf("Banana"), "New" to setOf("Apple"), "Other" to setOf("Cherry", "Date")), groups(a))
        val edit = a.findViewById<ImageButton>(R.id.ibEditPerspective)
        assertEquals(View.VISIBLE, edit.visibility)

        edit.performClick()
        AppTestSupport.idle()
        // In edit mode the sort button shows the tap hint and every row is flagged.
        assertEquals(a.getString(R.string.tap_ideas_to_edit), a.findViewById<Button>(R.id.bSortPerspectives).text.toString())
        assertTrue(rows(a).all { it.inPerspectiveEditMode })
        // The screen goes off and on again: still in edit mode.
        controller.pause().resume()
        AppTestSupport.idle()

        tap(a, "Cherry")
        val dialog = latestListDialog()
        // A tap in edit mode lists the labels plus Other. Cherry has no label, so Other, at
        // position 2, is checked.
        assertEquals(listOf("Done", "New", "Other"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        assertEquals(2, dialog.listView.checkedItemPosition)
        // Position 1 is New, so Cherry moves to New.
        shadowOf(dialog).clickOnItem(1)
        AppTestSupport.idle()
        assertEquals(listOf("Done" to setOf("Banana"), "New" to setOf("Apple", "Cherry"), "Other" to setOf("Date")), groups(a))

        tap(a, "Banana")
        val second = latestListDialog()
        // Banana is checked on Done at 0. Picking Other removes its stored value, so findByIdea is
        // empty, while New holds Apple and Cherry.
        assertEquals(0, second.listView.checkedItemPosition)
        shadowOf(second).clickOnItem(2)
        AppTestSupport.idle()
        // The Done heading stays even with no ideas under it.
        assertEquals(listOf("Done" to setOf(), "New" to setOf("Apple", "Cherry"), "Other" to setOf("Banana", "Date")), groups(a))
        assertEquals(2, IdeaPerspectiveValue.findByLabel(status.labels.first { it.name == "New" }).size)
        assertEquals(0, IdeaPerspectiveValue.findByIdea(banana).size)
    }

    @Test
    fun aChosenPerspectiveThatIsGoneFallsBackToNameOrder() {
        IdeasKit.idea("Banana")
        IdeasKit.idea("Apple")
        val status = IdeasKit.perspective("Idea status", "New")
        val controller = IdeasKit.start(AllIdeasActivity::class.java)
        choose(controller.get(), 10)
        // The empty New heading still shows, and Other lists the ideas by name.
        assertEquals(listOf("[New]", "[Other]", "Apple", "Banana"), names(controller.get()))
        controller.pause().stop().destroy()
        // The labels are deleted before the perspective, so none is left over.
        status.labels.forEach { it.delete() }
        status.delete()

        val again = IdeasKit.start(AllIdeasActivity::class.java).get()
        // The stored choice points to a missing perspective, so the list opens in name order
        // without headings and the button names A to Z.
        assertEquals(listOf("Apple", "Banana"), names(again))
        assertEquals(again.getString(R.string.wSort) + ": " + again.getString(R.string.sort_name_a_z),
            again.findViewById<Button>(R.id.bSortPerspectives).text.toString())
    }
}
