/*
 * Runs an FTP server and an SFTP server inside the test process, on loopback with system-chosen
 * ports, and drives the import/export screen against both. setUp gives each server one user and a
 * home folder holding an "ideas" subfolder. Tests call fill to type the connection as a user
 * would. run, testConnection, upload and loadZips then click a button, poll until its progress bar
 * hides, and read either the visible feedback line or the latest toast. Most tests repeat their
 * steps for FTP and then for SFTP. tearDown closes the screens first, then stops whichever servers
 * were started.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.importexport.IoTestSupport.waitFor
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** FTP and SFTP transfers from the import/export screen, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class FtpTest {

    private lateinit var ftp: FtpServer
    private lateinit var sshd: SshServer
    /**
     * Holds 0 until setUp reads the port the listener actually bound.
     */
    private var ftpPort = 0
    /**
     * Home folder of the FTP user; uploads land in and zips are listed from its ideas subfolder.
     */
    private lateinit var ftpHome: File
    /**
     * Root of the SFTP virtual file system, so the typed folder "ideas" resolves to
     * sftpRoot/ideas.
     */
    private lateinit var sftpRoot: File

    @Before
    fun setUp() {
        IoTestSupport.DownloadsStore.install()
        ftpHome = Files.createTempDirectory("ftp").toFile()
        File(ftpHome, "ideas").mkdirs()
        val factory = FtpServerFactory()
        // Port 0 lets the system pick a free port; the real one is read back from the listener
        // after start.
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener())
        // The user store is a properties file next to the home folder, not inside it;
        // createNewFile makes sure the file exists before the manager is built.
        val users = PropertiesUserManagerFactory().apply { file = File(ftpHome.parentFile, ftpHome.name + ".users").apply { createNewFile() } }.createUserManager()
        // WritePermission lets uploads store files, and the home folder becomes this user's FTP
        // root.
        users.save(BaseUser().apply { name = "anna"; password = "secret"; homeDirectory = ftpHome.path; authorities = listOf(WritePermission()) })
        factory.userManager = users
        ftp = factory.createServer()
        ftp.start()
        // This has to come after start, because only then has the listener bound its port.
        ftpPort = factory.listeners["default"]!!.port

        sftpRoot = Files.createTempDirectory("sftp").toFile()
        File(sftpRoot, "ideas").mkdirs()
        sshd = SshServer.setUpDefaultServer()
        sshd.host = "127.0.0.1"
        sshd.port = 0
        // The host key is generated into a file beside the root, so it never appears in the listed
        // folder.
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider(File(sftpRoot.parentFile, sftpRoot.name + ".key").toPath())
        // Only this one user and password pair logs in; the wrong-password case in the tests
        // depends on every other pair failing.
        sshd.passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "anna" && password == "secret" }
        sshd.subsystemFactories = listOf(SftpSubsystemFactory())
        // Every SFTP session sees sftpRoot as its root, matching folderOf(true).
        sshd.fileSystemFactory = VirtualFileSystemFactory(sftpRoot.toPath())
        sshd.start()
    }

    @After
    fun tearDown() {
        IoTestSupport.closeScreens()
        // The isInitialized checks skip stopping a server that setUp never assigned because it
        // threw first.
        if (::ftp.isInitialized) ftp.stop()
        // true stops the SSH server at once instead of waiting for open sessions to close.
        if (::sshd.isInitialized) sshd.stop(true)
    }

    private fun open() = IoTestSupport.open(ImportExportActivity::class.java)

    private fun folderOf(sftp: Boolean) = File(if (sftp) sftpRoot else ftpHome, "ideas")

    /** Chooses the type and types the server, port, user, password and folder as a user does. */
    private fun fill(a: ImportExportActivity, sftp: Boolean, password: String = "secret", folder: String = "ideas") {
        // The radio button picks the protocol, and the port typed next must belong to the matching
        // server.
        a.findViewById<RadioButton>(if (sftp) R.id.rbTypeSftp else R.id.rbTypeFtp).performClick()
        a.findViewById<EditText>(R.id.etFtpServer).setText("127.0.0.1")
        a.findViewById<EditText>(R.id.etFtpPort).setText((if (sftp) sshd.port else ftpPort).toString())
        a.findViewById<EditText>(R.id.etFtpUsername).setText("anna")
        a.findViewById<EditText>(R.id.etFtpPassword).setText(password)
        a.findViewById<EditText>(R.id.etFtpFolder).setText(folder)
    }

    /** Clicks [button] and waits until [bar] is hidden again; returns the feedback line shown. */
    private fun run(a: ImportExportActivity, button: Int, bar: Int, vararg feedback: Int): String {
        a.findViewById<Button>(button).performClick()
        // Transfers run off the main thread; the bar leaving the VISIBLE state marks the end.
        waitFor("the transfer") { a.findViewById<ProgressBar>(bar).visibility != View.VISIBLE }
        // single fails unless exactly one of the given feedback views is visible, so a success
        // line and an error line can never show together.
        return feedback.map { a.findViewById<TextView>(it) }.single { it.visibility == View.VISIBLE }.text.toString()
    }

    private fun testConnection(a: ImportExportActivity): String {
        ShadowToast.reset()
        a.findViewById<Button>(R.id.bFtpTestConnection).performClick()
        // Waits for INVISIBLE exactly, where run accepts any state that is not visible.
        waitFor("the connection test") { a.findViewById<ProgressBar>(R.id.pbTestConnection).visibility == View.INVISIBLE }
        // Stripping the fixed prefix leaves only the status, for example "Success".
        return ShadowToast.getTextOfLatestToast().removePrefix("connection status... : ")
    }

    private val labels = listOf(R.id.tvFtpServer, R.id.tvFtpPort, R.id.tvFtpUsername, R.id.tvFtpPassword, R.id.tvFtpFolder)

    /**
     * A label is counted as marked when its typeface is bold; a label with no typeface counts as
     * unmarked. The result keeps the order of labels.
     */
    private fun marked(a: ImportExportActivity) = labels.filter { a.findViewById<TextView>(it).typeface?.style == Typeface.BOLD }

    /** Whether each field label reads on the form behind it: a contrast of 4.5 or more. */
    private fun labelsReadable(a: ImportExportActivity) = labels.map { a.findViewById<TextView>(it) }.all { label ->
        ColorUtils.calculateContrast(label.currentTextColor, ((label.parent as View).background as ColorDrawable).color) >= 4.5
    }

    /**
     * all picks the upload-all button, otherwise the selected-idea button; both share one bar and
     * one pair of feedback lines.
     */
    private fun upload(a: ImportExportActivity, all: Boolean) =
        run(a, if (all) R.id.bFtpUploadAll else R.id.bFtpUpload, R.id.pbFtpUploading, R.id.tvFtpUploadFeedbackText, R.id.tvFtpUploadFeedbackTextError)

    private fun loadZips(a: ImportExportActivity) =
        run(a, R.id.bFtpDownloadZipsList, R.id.pbFtpDownloadingZipsList, R.id.tvFtpDownloadZipsListFeedbackText, R.id.tvFtpDownloadZipsListFeedbackTextError)

    @Test
    fun testConnectionReportsOkAWrongPasswordAndAWrongFolder() {
        val a = open()
        for (sftp in listOf(false, true)) {
            fill(a, sftp)
            // Contrast is checked before and after failures mark labels, so any marking must keep
            // the labels readable.
            assertTrue(labelsReadable(a))
            assertEquals("Success", testConnection(a))
            assertEquals(emptyList<Int>(), marked(a))
            assertTrue(labelsReadable(a))
            fill(a, sftp, password = "wrong")
            // FTP and SFTP report a wrong password with different messages; SFTP also marks the
            // server label.
            assertEquals(a.getString(if (sftp) R.string.could_not_log_in else R.string.ftp_fail_credentials), testConnection(a))
            assertEquals(if (sftp) listOf(R.id.tvFtpServer, R.id.tvFtpUsername, R.id.tvFtpPassword) else listOf(R.id.tvFtpUsername, R.id.tvFtpPassword), marked(a))
            assertTrue(labelsReadable(a))
            // fill restores the right password, so only the folder is wrong here; the earlier
            // marks must be gone, leaving just the folder label.
            fill(a, sftp, folder = "nowhere")
            assertEquals(a.getString(R.string.ftp_fail_folder), testConnection(a))
            assertEquals(listOf(R.id.tvFtpFolder), marked(a))
        }
    }

    @Test
    fun uploadPutsTheZipOfTheSelectedIdeaAndOfAllIdeasInTheFolder() {
        IoTestSupport.makeIdeas()
        val a = open()
        val spinner = a.findViewById<Spinner>(R.id.spinFtpIdeaSelect)
        // The ideas reach the spinner asynchronously; three ideas give three entries.
        waitFor("the ideas") { spinner.adapter?.count == 3 }
        assertEquals("Garden (3 ${a.getString(R.string.wNotes)})", spinner.adapter.getItem(1))
        spinner.setSelection(1)
        // -1 means no idea has been selected yet; the selection reaches the activity after
        // setSelection returns.
        waitFor("the selection") { a.uploadSelectedIdeaId != -1L }
        for (sftp in listOf(false, true)) {
            fill(a, sftp)
            assertEquals(a.getString(R.string.success), upload(a, false))
            assertEquals(a.getString(R.string.success), upload(a, true))
            // The two uploads leave exactly two files. Sorting puts "idea_garden-" before "ideas-"
            // because '_' sorts before 's'.
            val names = folderOf(sftp).list()!!.sorted()
            assertEquals(names.toString(), 2, names.size)
            assertTrue(names.toString(), names[0].startsWith("idea_garden-") && names[1].startsWith("ideas-"))
        }
    }

    @Test
    fun uploadWithoutIdeasSaysSoAndTheZipListSaysWhenTheFolderHasNoZips() {
        val a = open()
        for (sftp in listOf(false, true)) {
            fill(a, sftp)
            // With no ideas stored, the selected-idea upload reports that no idea was found
            // instead of sending a file.
            assertEquals(a.getString(R.string.no_idea_found), upload(a, false))
            assertEquals(a.getString(R.string.no_zip_files_found), loadZips(a))
            // An empty list hides the zip spinner rather than showing it empty.
            assertEquals(View.GONE, a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect).visibility)
        }
    }

    @Test
    fun listTheZipsThenDownloadTheChosenOneAndImportIt() {
        IoTestSupport.makeIdeas()
        for (sftp in listOf(false, true)) {
            // A file that is not a zip sits in the folder and must be left out of the list.
            File(folderOf(sftp), "notes.txt").writeText("not a zip")
            var a = open()
            fill(a, sftp)
            waitFor("the ideas") { a.uploadSelectedIdeaId != -1L }
            assertEquals(a.getString(R.string.success), upload(a, true))
            // freshApp empties the app, so afterwards the import alone accounts for the three
            // ideas.
            IoTestSupport.freshApp()

            // A new screen is opened without fill; the connection fields come back from what was
            // typed before.
            a = open()
            assertEquals(a.getString(R.string.list_downloaded), loadZips(a))
            val zips = a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect)
            assertEquals(View.VISIBLE, zips.visibility)
            // The spinner lists the folder's .zip names in the folder's own listing order, without
            // notes.txt.
            assertEquals(folderOf(sftp).list()!!.filter { it.endsWith(".zip") }, (0 until zips.adapter.count).map { zips.adapter.getItem(it) })
            assertEquals(a.getString(R.string.file_downloaded),
                run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError))
            // A downloaded zip that holds ideas is unpacked, and a dialog lists the ideas it
            // found.
            waitFor("the found-ideas dialog") { (a.supportFragmentManager.findFragmentByTag("zipImportDialog") as DialogFragment?)?.dialog?.isShowing == true }
            ShadowToast.reset()
            // Item 0 of that dialog starts the import, and the toast waited for next marks its
            // end.
            org.robolectric.Shadows.shadowOf((a.supportFragmentManager.findFragmentByTag("zipImportDialog") as DialogFragment).dialog as AlertDialog).clickOnItem(0)
            waitFor("the import") { ShadowToast.getTextOfLatestToast() == "Ideas are imported" }
            assertEquals(listOf("Bakery", "Garden", "Zoo"), Idea.getAllIdeas().map { it.name })
            assertEquals(4, Idea.getAllIdeas()[1].answers.size)
        }
    }

    /**
     * Returns null while no such fragment exists, so callers can poll for the dialog to appear or
     * to close.
     */
    private fun zipDialog(a: ImportExportActivity) = (a.supportFragmentManager.findFragmentByTag("zipImportDialog") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun aZipWithoutIdeasDownloadedAfterAnImportOffersNothing() {
        IoTestSupport.makeIdeas()
        // photos.zip holds only an image and no ig.json.
        java.util.zip.ZipOutputStream(File(folderOf(false), "photos.zip").outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("beach.png")); z.write(byteArrayOf(7, 7)); z.closeEntry()
        }
        // cut.zip has an ig.json entry with no bytes in it.
        java.util.zip.ZipOutputStream(File(folderOf(false), "cut.zip").outputStream()).use { z -> z.putNextEntry(java.util.zip.ZipEntry("ig.json")); z.closeEntry() }
        val a = open()
        fill(a, false)
        waitFor("the ideas") { a.uploadSelectedIdeaId != -1L }
        // The all-ideas upload puts an "ideas-" zip next to the two hand-made ones.
        upload(a, true)
        loadZips(a)
        val zips = a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect)
        // The uploaded zip is chosen by its prefix, because its name carries a generated suffix.
        zips.setSelection((0 until zips.adapter.count).first { zips.adapter.getItem(it).toString().startsWith("ideas-") })
        run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError)
        waitFor("the found-ideas dialog") { zipDialog(a)?.isShowing == true }
        // Cancelling must remove the dialog fragment, or the later null checks would find the old
        // dialog.
        zipDialog(a)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the dialog to close") { zipDialog(a) == null }

        zips.setSelection((0 until zips.adapter.count).first { zips.adapter.getItem(it) == "photos.zip" })
        assertEquals(a.getString(R.string.file_downloaded),
            run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError))
        // Idling gives any dialog the download might open time to appear before the null check.
        AppTestSupport.idle()
        assertEquals(null, zipDialog(a))

        // A zip whose ig.json was cut off to nothing offers nothing either, and the bar goes away.
        zips.setSelection((0 until zips.adapter.count).first { zips.adapter.getItem(it) == "cut.zip" })
        run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError)
        // ig.json under cacheDir/unzipped shows the cut zip was unpacked, so the checks below come
        // after the unzip and not before it.
        waitFor("the unzipping") { File(AppTestSupport.app().cacheDir, "unzipped/ig.json").exists() }
        assertEquals(View.GONE, a.findViewById<ProgressBar>(R.id.pbUnzipping).visibility)
        assertEquals(null, zipDialog(a))
    }

    @Test
    fun anEmptyPortFieldFailsAsAWrongAddressOrPortDoes() {
        IoTestSupport.makeIdeas()
        val a = open()
        waitFor("the ideas") { a.uploadSelectedIdeaId != -1L }
        for (sftp in listOf(false, true)) {
            fill(a, sftp)
            // An empty port makes the connection test fail as a wrong address does, marking server
            // and port; the transfers report a failed login instead.
            a.findViewById<EditText>(R.id.etFtpPort).setText("")
            assertEquals(a.getString(R.string.ftp_fail_connect_address_and_port), testConnection(a))
            assertEquals(listOf(R.id.tvFtpServer, R.id.tvFtpPort), marked(a))
            assertEquals(a.getString(R.string.could_not_log_in), upload(a, true))
            assertEquals(a.getString(R.string.could_not_log_in), loadZips(a))
            assertEquals(a.getString(R.string.could_not_log_in),
                run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError))
        }
    }

    @Test
    fun anSftpFolderRelativeToTheHomeFolderIsUsed() {
        IoTestSupport.makeIdeas()
        // The server's own file system: the home folder is the working folder, not the root.
        sshd.fileSystemFactory = org.apache.sshd.common.file.nativefs.NativeFileSystemFactory()
        // The folder is created under the relative folder target, and the screen gets "target/"
        // plus its name, so it only matches when the server resolves that path from the test's
        // working folder.
        val folder = Files.createTempDirectory(File("target").toPath(), "sftp").toFile()
        val a = open()
        fill(a, true, folder = "target/" + folder.name)
        waitFor("the ideas") { a.uploadSelectedIdeaId != -1L }
        assertEquals(a.getString(R.string.success), upload(a, true))
        assertEquals(a.getString(R.string.list_downloaded), loadZips(a))
        // The listed zips must be exactly the one file the upload created.
        assertEquals(folder.list()!!.toList(), listOf(a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect).adapter.getItem(0)))
        // A zip removed from the server after the list was loaded fails to download.
        folder.listFiles()!!.forEach { it.delete() }
        assertEquals(a.getString(R.string.downloading_zip_failed),
            run(a, R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError))
    }

    @Test
    fun typedConnectionFieldsComeBackWhenTheScreenReopens() {
        for (sftp in listOf(false, true)) {
            // The folder differs per pass, so the second screen shows that the latest typed values
            // were kept, including the chosen protocol.
            fill(open(), sftp, folder = "ideas/$sftp")
            val a = open()
            assertEquals(sftp, a.findViewById<RadioButton>(R.id.rbTypeSftp).isChecked)
            assertEquals(listOf("127.0.0.1", (if (sftp) sshd.port else ftpPort).toString(), "anna", "secret", "ideas/$sftp"),
                listOf(R.id.etFtpServer, R.id.etFtpPort, R.id.etFtpUsername, R.id.etFtpPassword, R.id.etFtpFolder).map { a.findViewById<EditText>(it).text.toString() })
        }
    }
}
