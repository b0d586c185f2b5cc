/*
 * Drives the export menu of the all-ideas screen and of a single idea's overview, and checks what
 * each export hands to the system chooser. Each test seeds ideas through IoTestSupport, opens a
 * screen and calls export, which clicks the menu, picks an entry in the export dialog and unwraps
 * the send intent inside the chooser. zipNames then turns the zip's content URI back into the file
 * under the cache folder and checks that the copy in the downloads store is byte-identical. setUp
 * installs that store before each test, and tearDown closes the screens each test opened.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.idea.OverviewActivity
import com.mimevia.tools.ideagrowr.ideas.AllIdeasActivity
import com.mimevia.tools.ideagrowr.importexport.IoTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** Exporting all ideas or one idea as a zip or as text, from the screens' export menu. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {

    @Before
    fun setUp() = IoTestSupport.DownloadsStore.install()

    @After
    fun tearDown() = IoTestSupport.closeScreens()

    /** Chooses an item of the export dialog the menu opened and waits for the chooser it starts. */
    private fun export(activity: AppCompatActivity, item: Int): Intent {
        // The menu item with id action_mail opens the export dialog; idling lets the dialog
        // fragment be shown before it is looked up by its tag.
        shadowOf(activity).clickMenuItem(R.id.action_mail)
        AppTestSupport.idle()
        // The casts fail unless the tag names a shown DialogFragment whose dialog is a platform
        // AlertDialog.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("showExportDialog") as DialogFragment).dialog as AlertDialog
        // Fixes the entry order: index 0 is the text export and index 1 the zip export, which the
        // item argument of every test relies on.
        assertEquals(listOf(activity.getString(R.string.optionExportText), activity.getString(R.string.optionExportZip)),
            (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        shadowOf(dialog).clickOnItem(item)
        var chooser: Intent? = null
        // The chooser is started by background work, so this polls until one arrives;
        // nextStartedActivity takes the intent off the queue, so it is read once and kept.
        waitFor("the chooser") { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the real send intent in EXTRA_INTENT; callers check that inner intent,
        // not the chooser.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun zipNames(send: Intent): Pair<File, List<String>> {
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.mimevia.tools.ideagrowr.fileprovider", uri.authority)
        // The URI's last segment is the zip's file name under cacheDir/zips; if the provider
        // serves another folder, the readBytes below fails.
        val zip = File(AppTestSupport.app().cacheDir, "zips/" + uri.lastPathSegment)
        val downloaded = File(IoTestSupport.DownloadsStore.folder(), zip.name)
        // The export also copies the zip into the downloads folder under the same name, and the
        // two copies must match byte for byte.
        assertArrayEquals(zip.readBytes(), downloaded.readBytes())
        // Entry names come back in stored order, so the tests' expected lists also check the order
        // in which the zip was written.
        return zip to ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
    }

    @Test
    fun exportAllIdeasAsZipFromAllIdeas() {
        IoTestSupport.makeIdeas()
        val activity = IoTestSupport.open(AllIdeasActivity::class.java)
        val send = export(activity, 1)

        val (zip, names) = zipNames(send)
        assertTrue(zip.name, zip.name.startsWith("ideas-") && zip.name.endsWith(".zip"))
        // Media first, then README, index and one page per idea numbered 1 to 3, with ig.json
        // last.
        assertEquals(listOf("memo.mp4", "roof.png", "README.txt", "index.html", "idea_1_bakery.html", "idea_2_garden.html",
            "idea_3_zoo.html", "ig.json"), names)
        val index = ZipFile(zip).use { z -> z.getInputStream(z.getEntry("index.html")).reader().readText() }
        // The index shows Garden as a bold link after a bold marker, with its 3 notes on the next
        // line.
        assertTrue(index, index.contains("<b>&#9733;</b><b><a href='idea_2_garden.html'>Garden</a></b><br />\n3 notes"))
        assertEquals(activity.getString(R.string.emailTitleAllIdeasWithZip), send.getStringExtra(Intent.EXTRA_SUBJECT))
        val feedback = activity.findViewById<TextView>(R.id.tvIdeasDownloadFeedback)
        assertEquals(View.VISIBLE, feedback.visibility)
        assertEquals(activity.getString(R.string.inDownloadFolder) + ": " + zip.name, feedback.text.toString())
        val bar = activity.findViewById<ProgressBar>(R.id.pbExportAllIdeas)
        assertEquals(View.INVISIBLE, bar.visibility)
        // The bar is hidden once the export ends, but its progress stays above zero.
        assertTrue(bar.progress > 0)
    }

    @Test
    fun exportOneIdeaAsZipFromItsOverview() {
        val garden = IoTestSupport.makeIdeas()[0]
        val activity = IoTestSupport.open(OverviewActivity::class.java, Intent().putExtra("ideaId", garden.id))
        val send = export(activity, 1)

        val (zip, names) = zipNames(send)
        // A single idea's zip is named after that idea, while the all-ideas zip starts with
        // "ideas-".
        assertTrue(zip.name, zip.name.startsWith("idea_garden-"))
        // Only the chosen idea's page is written, numbered 1, next to the same media, README,
        // index and ig.json.
        assertEquals(listOf("memo.mp4", "roof.png", "README.txt", "index.html", "idea_1_garden.html", "ig.json"), names)
        val page = ZipFile(zip).use { z -> z.getInputStream(z.getEntry("idea_1_garden.html")).reader().readText() }
        // The page holds Garden's notes and embeds the image and the audio by their names inside
        // the zip.
        assertTrue(page, page.contains("Everyone who cooks") && page.contains("Ask the neighbours first") && page.contains("<img src='roof.png'") && page.contains("<audio src=\"memo.mp4\""))
        assertEquals(activity.getString(R.string.emailTitleIdeaWithZip) + " : Garden", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val feedback = activity.findViewById<TextView>(R.id.tvOverviewDownloadFeedback)
        assertEquals(activity.getString(R.string.inDownloadFolder) + ": " + zip.name, feedback.text.toString())
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.pbExportIdea).visibility)
    }

    @Test
    fun exportAsTextFromAllIdeasAndFromTheOverview() {
        val garden = IoTestSupport.makeIdeas()[0]
        // Index 0 picks the text export, so the send intent carries the text itself instead of a
        // stream.
        val all = export(IoTestSupport.open(AllIdeasActivity::class.java), 0)
        assertEquals("text/plain", all.type)
        val allText = all.getStringExtra(Intent.EXTRA_TEXT)!!
        // A header line and a separator come first, then each idea as ">>> name" followed by its
        // description, with Bakery first.
        assertTrue(allText.startsWith("Idea Growr: \n\n============================\n>>> Bakery\n\nBread at night\n\n"))
        assertTrue(allText.contains(">>> Garden") && allText.contains(">>> Zoo"))

        // Opened with the ideaId extra, the overview exports only Garden.
        val one = export(IoTestSupport.open(OverviewActivity::class.java, Intent().putExtra("ideaId", garden.id)), 0)
        val text = one.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(">>> Garden\n\nGrow herbs on the roof\n\n"))
        assertTrue(text.contains("\nEveryone who cooks\n") && text.contains("\nAsk the neighbours first\n"))
        assertTrue(!text.contains("Bakery"))
    }
}
