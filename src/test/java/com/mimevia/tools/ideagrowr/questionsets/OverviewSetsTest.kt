/*
 * Checks which set bars the overview builds for one idea, and the dialog that chooses the idea's
 * active sets. An idea is tied to each set by an IdeaQset row whose status is "active" or
 * "passive". The tests change those statuses, build the overview and read its set area as text
 * lines through QsetTestSupport. The dialog test then changes statuses through the dialog and
 * checks the stored links, the restart of the overview and what the restarted screen shows.
 */
package com.mimevia.tools.ideagrowr.questionsets

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.link
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.overview
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.set
import com.mimevia.tools.ideagrowr.questionsets.QsetTestSupport.setLines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The set bars of the overview; choosing the active sets of one idea. */
@RunWith(RobolectricTestRunner::class)
class OverviewSetsTest {

    @Before
    fun setUp() = QsetTestSupport.freshController()

    @After
    fun tearDown() = AppTestSupport.release()

    /**
     * Builds the bar line for a set. Built-in sets are stored under a string resource name, so the
     * visible title is looked up from that name.
     */
    private fun title(o: OverviewActivity, name: String) = "[" + QsetTestSupport.string(o, name) + "]"

    @Test
    fun barsForActiveAndAnsweredSetsAndViewAllAddsTheRestOnce() {
        val idea = QsetTestSupport.idea("Solar kite")
        // Three sets become passive for this idea; qBusiness then gets an answer, while qApp and
        // qSilly stay passive without one.
        for (name in listOf("qApp", "qBusiness", "qSilly")) IdeaQset.updateStatus(idea.id, set(name).id, "passive")
        // A passive set with an answer still gets its bar with that answer.
        val question = set("qBusiness").questions.first { it.questionLabel == "qBusWhoCustomer" }
        Answer(idea, question, "Kite surfers").save()

        val o = overview(idea)
        val lines = setLines(o)
        assertTrue(lines.contains(title(o, "qBusiness")))
        assertEquals(o.getString(R.string.qBusWhoCustomer) + " = Kite surfers", lines[lines.indexOf(title(o, "qBusiness")) + 1])
        // Eight sets in all: five stay active, and passive qBusiness gets a bar for its answer, 5
        // + 1 = 6 bars.
        assertEquals(6, lines.count { it.startsWith("[") })
        assertTrue(!lines.contains(title(o, "qApp")) && !lines.contains(title(o, "qSilly")))
        val viewAll = o.findViewById<TextView>(R.id.tvOverviewViewAllSets)
        assertEquals(View.VISIBLE, viewAll.visibility)

        // View all adds the two missing bars, 6 + 2 = 8, each only once, and then hides its own
        // link.
        viewAll.performClick()
        val all = setLines(o)
        assertEquals(8, all.count { it.startsWith("[") })
        assertEquals(1, all.count { it == title(o, "qApp") })
        assertEquals(View.GONE, viewAll.visibility)
    }

    @Test
    fun activeSetsDialogTicksTheActiveOnesAndAcceptStoresTheChoice() {
        val idea = QsetTestSupport.idea("Paper boat")
        val other = QsetTestSupport.idea("Clay pot")
        IdeaQset.updateStatus(idea.id, set("qSilly").id, "passive")
        val o = overview(idea)
        // The edit button opens a dialog fragment tagged "qDialog"; idle() lets the fragment
        // transaction run first.
        o.findViewById<View>(R.id.bOverviewQsetsEdit).performClick()
        AppTestSupport.idle()
        val fragment = o.supportFragmentManager.findFragmentByTag("qDialog") as DialogFragment
        val dialog = fragment.dialog as AlertDialog
        val list = dialog.listView
        // The dialog ticks a row when the list shows it: show them all, as scrolling would.
        for (i in 0 until list.adapter.count) list.adapter.getView(i, null, list)
        // Rows follow Qset.getAllByName order. A built-in set shows the text of the string it is
        // named after, and an own set shows its stored name.
        val sets = Qset.getAllByName()
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(sets.map { if (it.providedByApp) QsetTestSupport.string(o, it.name) else it.name }, names)
        val silly = sets.indexOfFirst { it.name == "qSilly" }
        val app = sets.indexOfFirst { it.name == "qApp" }
        // Every row except qSilly is checked, matching the single passive link set above.
        assertEquals((sets.indices).filter { it != silly }, (sets.indices).filter { list.isItemChecked(it) })

        // Tick the silly set, untick the app set, accept.
        list.performItemClick(null, silly, silly.toLong())
        list.performItemClick(null, app, app.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        assertEquals("active", link(idea, set("qSilly")).status)
        assertEquals("passive", link(idea, set("qApp")).status)
        // Only this idea's links change; the other idea's qApp link stays active.
        assertEquals("active", link(other, set("qApp")).status)
        // The overview restarts and follows the choice.
        assertTrue(o.isFinishing)
        val restarted = shadowOf(o).nextStartedActivity
        assertEquals(idea.id, restarted.getLongExtra("ideaId", -1))
        val lines = setLines(overview(idea))
        assertTrue(lines.contains(title(o, "qSilly")))
        assertTrue(!lines.contains(title(o, "qApp")))

        // Cancel changes nothing; accepting the same choice keeps the screen as it is.
        val o2 = overview(idea)
        // Each call clicks edit and returns the newest dialog, so d2 and the later dialog are
        // separate instances.
        fun dialog(): AlertDialog {
            o2.findViewById<View>(R.id.bOverviewQsetsEdit).performClick()
            AppTestSupport.idle()
            return (o2.supportFragmentManager.findFragmentByTag("qDialog") as DialogFragment).dialog as AlertDialog
        }
        val d2 = dialog()
        d2.listView.performItemClick(null, silly, silly.toLong())
        // The negative button drops the toggle, so qSilly stays active.
        d2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppTestSupport.idle()
        assertEquals("active", link(idea, set("qSilly")).status)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        // Accepting an unchanged choice leaves the overview running, unlike the changed choice
        // above.
        assertFalse(o2.isFinishing)
    }
}
