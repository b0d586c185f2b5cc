/*
 * Imports ideas from zip exports, picked through the system file picker or downloaded from an
 * FTP/SFTP server, and uploads ideas to such a server. A downloaded zip is unpacked into
 * cache/unzipped/, its JSON is parsed with Gson into collection, and an ImportUpdateStatusEvent
 * with progress 100 opens DialogZipImport. The dialog callbacks narrow collection in place, and
 * ImportIdeasCollectionTask then writes ideas, answers and question sets to the database and
 * copies media files. Network work runs in coroutines on defaultScope and reports back through
 * EventBus; the @Subscribe handlers turn those events into progress bars, status texts and marked
 * field labels on the main thread, but only between onStart and onStop. Connection settings are
 * mirrored into default SharedPreferences as they are typed, and collection survives a
 * configuration change.
 */
package com.mimevia.tools.ideagrowr.importexport

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.activeandroid.Model
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.importexport.events.FtpConnectionStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpConnectionStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipsListStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipsListStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.FtpUploadStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpUploadStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.ImportIdeasFromDownloadedFileEvent
import com.mimevia.tools.ideagrowr.importexport.events.ImportUpdateStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.UnzipStatusEvent
import com.mimevia.tools.ideagrowr.settings.SettingsActivity
import com.mimevia.tools.ideagrowr.util.Decompress
import com.mimevia.tools.ideagrowr.util.Importer
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.util.NetworkUtil
import com.mimevia.tools.ideagrowr.util.ProgressingAsyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Date
import kotlin.jvm.internal.Ref

class ImportExportActivity : AppCompatActivity(),
	DialogZipImport.ZipImportDialogListener,
	DialogSelectIdeasToImport.SelectIdeasToImportDialogListener,
	DialogKnownIdeasImport.KnownIdeasImportListener
{
	
	/**
	 * collection of ideas read from JSON
	 */
	private var collection: IdeasPresenterHTML.CollectionForJson? = null
	
	/**
	 * Progressing is done in this separate thread
	 */
	private var processZipFileTask: AsyncTask<Void, Void, Void>? = null
	// Holds the last started import so cancelTasks can cancel it; each dialog callback that starts
	// an import overwrites it with the new task.
	private var importIdeasCollectionTask: AsyncTask<Void, Void, Void>? = null
	
	
	// The value -1 is what ftpUpload treats as no idea selected: it then posts NO_BOOK_TO_UPLOAD
	// and does not connect. Non-private, like the few fields below that are not private.
	var uploadSelectedIdeaId = -1L
	
	
	// ui references
	private lateinit var bToImportFromText: Button
	private lateinit var bToImportFromZip: Button
	private lateinit var pbUnzipping: ProgressBar
	private lateinit var layFtpConnect: LinearLayout
	private lateinit var pbTestConnection: ProgressBar
	private lateinit var rbgFtpType: RadioGroup
	private lateinit var rbTypeFtp: RadioButton
	private lateinit var rbTypeSftp: RadioButton
	private lateinit var bFtpTestConnection: Button
	private lateinit var bFtpUpload: Button
	private lateinit var bFtpUploadAll: Button
	private lateinit var bFtpDownloadZipsList: Button
	private lateinit var bFtpDownloadZip: Button
	// The server, username, password and folder fields and the zip spinner are not private, so
	// they are reachable from outside this class, unlike the other view references.
	lateinit var etFtpServer: EditText
	private lateinit var etFtpPort: EditText
	lateinit var etFtpUsername: EditText
	lateinit var etFtpPassword: EditText
	lateinit var etFtpFolder: EditText
	private lateinit var spinFtpIdeaSelect: Spinner
	lateinit var spinFtpDownloadZipSelect: Spinner
	private lateinit var pbFtpUploading: ProgressBar
	private lateinit var pbFtpDownloadingZipsList: ProgressBar
	private lateinit var pbFtpDownloadingZip: ProgressBar
	private lateinit var tvFtpUploadFeedbackTextError: TextView
	private lateinit var tvFtpUploadFeedbackText: TextView
	private lateinit var tvFtpDownloadZipsListFeedbackText: TextView
	private lateinit var tvFtpDownloadZipsListFeedbackTextError: TextView
	private lateinit var tvFtpDownloadZipFeedbackText: TextView
	private lateinit var tvFtpDownloadZipFeedbackTextError: TextView
	private lateinit var tvFtpSelectIdeaToDownload: TextView
	private lateinit var tvFtpServer: TextView
	private lateinit var tvFtpUsername: TextView
	private lateinit var tvFtpPort: TextView
	private lateinit var tvFtpPassword: TextView
	private lateinit var tvFtpFolder: TextView
	
	
	// Set only by onFtpDownloadZipsLoaded, and only with a non-empty list; loadFtpDownloadSpinner
	// reads it, so that method must not run before a listing has arrived.
	private lateinit var downloadZips: List<String>
	
	// Never changed in the shown code; while it is true, onResume reloads the idea spinner.
	private var canUseFtp = true
	
	
	// coroutine stuff
	val defaultScope = CoroutineScope(Dispatchers.Default)
	// opening file (import)
	val getContent: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
		defaultScope.launch { getContentTask(uri, this@ImportExportActivity) }
	}
	

/******************************************************* UI METHODS *******************************************************/
	private fun setOnClickListeners() {
		// Text import happens in its own activity, started without expecting a result, so nothing
		// comes back to this screen.
		bToImportFromText.setOnClickListener {
			val intent = Intent(this, ImportFromTextActivity::class.java)
			startActivity(intent)
		}
		
		bToImportFromZip.setOnClickListener {
			// Opens the system picker filtered to zip files; the chosen uri, which GetContent
			// delivers as null when the user cancels, goes to getContentTask on the Default
			// dispatcher through the getContent callback.
			getContent.launch("application/zip")
		}
		
		// Switching protocol overwrites the port field with that protocol's default port, which
		// the port TextWatcher then saves, and stores the type under KEY_FTP_TYPE for
		// loadContentFromPrefs. The listener is attached after loadContentFromPrefs has set the
		// radio buttons, so restoring a saved type does not replace the saved port.
		rbgFtpType.setOnCheckedChangeListener { group, _ ->
			val type = group.findViewById<RadioButton>(group.checkedRadioButtonId).id
			val prefValue : String
			if (type == R.id.rbTypeSftp) {
				etFtpPort.setText(getString(R.string.default_sftp_port))
				prefValue = VAL_SFTP
			} else {
				etFtpPort.setText(getString(R.string.default_ftp_port))
				prefValue = VAL_FTP
			}
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_FTP_TYPE, prefValue).apply()
		}
		
		bFtpTestConnection.setOnClickListener {
			testConnection()
		}
		
		// Every FTP action reads the protocol from the SFTP radio button at click time, so plain
		// FTP is used whenever that button is unchecked. The two upload buttons differ only in the
		// uploadAll flag.
		bFtpUpload.setOnClickListener {
			ftpUpload(rbTypeSftp.isChecked)
		}
		
		bFtpUploadAll.setOnClickListener {
			ftpUpload(rbTypeSftp.isChecked, true)
		}
		
		bFtpDownloadZipsList.setOnClickListener {
			ftpLoadZips(rbTypeSftp.isChecked)
		}
		
		bFtpDownloadZip.setOnClickListener {
			ftpDownloadZip(rbTypeSftp.isChecked)
		}
	}
	
	// Writes every keystroke in a connection field straight to default SharedPreferences, so
	// loadContentFromPrefs can restore the last typed values. These watchers are attached after
	// that restore in onCreate, so its setText calls do not write the same values back.
	private fun setOnTextChangedListeners() {
		// save latest content in sharedPreferences during typing
		etFtpServer.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				putPref(KEY_FTP_SERVER, s.toString())
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		etFtpFolder.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				putPref(KEY_FTP_FOLDER, s.toString())
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		etFtpPort.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				putPref(KEY_FTP_PORT, s.toString())
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		etFtpUsername.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				putPref(KEY_FTP_USERNAME, s.toString())
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		etFtpPassword.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				// Only the password is trimmed before saving, matching the trim in
				// loadContentFromPrefs; the text in the field itself keeps any surrounding spaces.
				putPref(KEY_FTP_PASSWORD, s.toString().trim())
			}
			override fun afterTextChanged(s: Editable?) {}
		})
	}

	// The FTP layout is always made visible here, and the upload spinner is filled from the
	// database.
	private fun showOrHideFtp() {
		// show ftp options by default
		layFtpConnect.visibility = View.VISIBLE
		loadFtpUploadSpinner()
	}
	
	// The unzip bar uses GONE and collapses, while the test bar uses INVISIBLE and keeps its
	// layout space next to the test button.
	private fun showHideViews() {
		// hide all progress bars
		pbUnzipping.visibility = View.GONE
		pbTestConnection.visibility = View.INVISIBLE
	}

	// Checks connectivity first on the calling thread, then verifies the typed settings in a
	// coroutine, using the protocol chosen in the radio group. Success posts OK, and a port that
	// does not parse posts FAIL_CONNECT_ADDRESS_AND_PORT. When verification returns false, this
	// method itself posts nothing.
	private fun testConnection() {
		pbTestConnection.visibility = View.VISIBLE
		// When offline, the failure is posted and the bar is hidden at once, and no coroutine is
		// started.
		if (!NetworkUtil.isOnline(this)) { // notify if no internet
			EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_NO_INTERNET))
			pbTestConnection.visibility = View.INVISIBLE
		} else {
			if (rbgFtpType.checkedRadioButtonId == R.id.rbTypeSftp) {
				defaultScope.launch {
					val server = etFtpServer.text.toString()
					val folder = etFtpFolder.text.toString()
					// toIntOrNull turns an empty, non-numeric or out-of-range port into null: ""
					// and "abc" give null, while "2222" gives 2222.
					val port = etFtpPort.text.toString().toIntOrNull()
					val username = etFtpUsername.text.toString()
					val password = etFtpPassword.text.toString()
					if (port == null) EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
					else if (NetworkUtil.sftpVerifyConnection(server, folder, port, username, password)) {
						EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.OK))
					}
					// The bar is hidden whatever the outcome, but through runOnUiThread, because
					// this block runs on a Default dispatcher thread.
					runOnUiThread { pbTestConnection.visibility = View.INVISIBLE }
				}
			} else {
				// Same flow as the SFTP branch, except that verification goes through
				// ftpVerifyConnection.
				defaultScope.launch {
					val server = etFtpServer.text.toString()
					val folder = etFtpFolder.text.toString()
					val port = etFtpPort.text.toString().toIntOrNull()
					val username = etFtpUsername.text.toString()
					val password = etFtpPassword.text.toString()
					if (port == null) EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
					else if (NetworkUtil.ftpVerifyConnection(server, folder, port, username, password)) {
						EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.OK))
					}
					runOnUiThread { pbTestConnection.visibility = View.INVISIBLE }
				}
			}
		}
	}
	
	// Arguments travel in a Bundle so the fragment can rebuild them after recreation. The user's
	// choice returns through the listener callbacks this activity implements.
	private fun showZipImportDialog(dialogTitle: String) {
		val dzi = DialogZipImport()
		val bundle = Bundle()
		bundle.putString("dialogTitle", dialogTitle)
		bundle.putString("OptionImportAll", resources.getString(R.string.dialogOptionImportAllIdeas))
		bundle.putString("OptionSelection", resources.getString(R.string.dialogOptionSelectIdeasToImport))
		dzi.arguments = bundle
		dzi.show(supportFragmentManager, "zipImportDialog")
	}

	// The order matters. Views are bound before anything touches them, and saved settings are
	// loaded before the click and text listeners are attached, so restoring them neither re-saves
	// values nor resets the port. The retained collection is read last.
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_import_export)
		bindViews()
		showHideViews() // hide views on start
		loadContentFromPrefs()
		setOnClickListeners()
		setOnTextChangedListeners()
		showOrHideFtp()
		// a turned screen keeps the collection its open import dialogs choose from
		collection = lastCustomNonConfigurationInstance as IdeasPresenterHTML.CollectionForJson?
	}
	
	// Hands the parsed collection to the next instance across a configuration change; onCreate
	// reads it back.
	override fun onRetainCustomNonConfigurationInstance(): Any? = collection
	
	// A missing type defaults to FTP and a missing port to the default FTP port. Any other stored
	// type value, including null, leaves both radio buttons unchecked.
	private fun loadContentFromPrefs() {
		val p = PreferenceManager.getDefaultSharedPreferences(this)
		val sftp = p.getString(KEY_FTP_TYPE, VAL_FTP)
		rbTypeSftp.isChecked = (sftp == VAL_SFTP)
		rbTypeFtp.isChecked = (sftp == VAL_FTP)
		etFtpServer.setText(p.getString(KEY_FTP_SERVER, ""))
		etFtpFolder.setText(p.getString(KEY_FTP_FOLDER, ""))
		etFtpUsername.setText(p.getString(KEY_FTP_USERNAME, ""))
		etFtpPort.setText(p.getString(KEY_FTP_PORT, getString(R.string.default_ftp_port)))
		etFtpPassword.setText(p.getString(KEY_FTP_PASSWORD, "")?.trim())
	}
	
	// When any collection idea matches an existing idea by name, ignoring case, the user first
	// chooses in DialogKnownIdeasImport how to treat the matches; otherwise everything is imported
	// as new ideas.
	override fun onImportAll() {
		if (hasCollectionKnownIdeaNames(collection)) {
			showKnownIdeasDialog()
		} else {
			importIdeasCollectionTask = ImportIdeasCollectionTask(false).execute()
		}
	}
	
	// Removes from collection, in place, every idea whose name matches an app idea ignoring case,
	// then imports the rest as new ideas. Does nothing when there is no collection.
	override fun onSkipKnown() {
		val ideasInApp = Idea.getAllIdeas()
		if (collection != null) {
			val ideasInCollection = collection!!.ideas
			val ideasInCollectionCount = ideasInCollection.size
			if (!ideasInCollection.isEmpty()) {
				// Walks backwards so that removeAt(i) cannot shift the indexes still to be
				// visited: with 3 ideas where index 1 is known, index 1 is removed and index 0 is
				// still checked correctly next.
				var i = ideasInCollectionCount - 1
				while (i >= 0) {
					for (ideaInApp in ideasInApp) {
						if (ideaInApp.getName().equals(ideasInCollection[i].ideaName, ignoreCase = true)) {
							ideasInCollection.removeAt(i)
							// After a match, index i is already gone, so comparing it against the
							// remaining app ideas must stop.
							break
						}
					}
					i--
				}
			}
			// If every idea was known, the list is now empty: the task still runs, imports nothing
			// and shows its completion toast.
			importIdeasCollectionTask = ImportIdeasCollectionTask(false).execute()
		}
	}
	
	// Without a collection, the selection dialog receives a null list of names.
	override fun onSelectIdeasToImport() {
		// pass the collection's idea names to the selection dialog
		var ideaNames: ArrayList<String>? = null
		if (collection != null) {
			// Position n in this name list is position n in collection.ideas, and
			// onDialogImportTheseIdeasClick relies on that same order.
			ideaNames = ArrayList(collection!!.ideas.map { idea -> idea.ideaName })
		}
		val sidti = DialogSelectIdeasToImport()
		val bundle = Bundle()
		bundle.putStringArrayList("allIdeaNamesInCollection", ideaNames)
		sidti.arguments = bundle
		sidti.show(supportFragmentManager, "selectIdeasToImportDialog")
	}
	
	// ideasToImport holds positions in collection.ideas as the selection dialog listed them; a
	// null list keeps every idea.
	override fun onDialogImportTheseIdeasClick(ideasToImport: ArrayList<Int>?) {
		if (collection != null) {
			if (ideasToImport != null) {
				// Removing from the highest index down keeps lower indexes valid. Keeping [0, 2]
				// out of 4 ideas removes index 3, then index 1, leaving the original ideas 0 and
				// 2.
				for (i in collection!!.ideas.indices.reversed()) {
					if (!ideasToImport.contains(i)) {
						collection!!.ideas.removeAt(i)
					}
				}
			}
			// The check for known names runs only on the ideas left after filtering.
			if (hasCollectionKnownIdeaNames(collection)) {
				showKnownIdeasDialog()
			} else {
				importIdeasCollectionTask = ImportIdeasCollectionTask(false).execute()
			}
		}
	}
	
	/**
	 * stop AsyncTasks before Activity gets destroyed
	 */
	private fun cancelTasks() {
		// Only a task in RUNNING state is cancelled. cancel(true) may interrupt its worker thread,
		// and a cancelled AsyncTask does not reach onPostExecute.
		if (processZipFileTask != null && processZipFileTask!!.status == AsyncTask.Status.RUNNING) {
			processZipFileTask?.cancel(true)
		}
		if (importIdeasCollectionTask != null && importIdeasCollectionTask!!.status == AsyncTask.Status.RUNNING) {
			importIdeasCollectionTask?.cancel(true)
		}
	}
	
	override fun onDestroy() {
		// The unzipped files are deleted only when the activity really ends. During a rotation
		// they stay, because the retained collection and its media copies still need them.
		if (!isChangingConfigurations) SettingsActivity.deleteRecursively(File(cacheDir.toString() + UNZIPPED_FOLDER_NAME))
		cancelTasks()
		super.onDestroy()
	}
	
	public override fun onStart() {
		super.onStart()
		// Subscribers receive events only while registered, between onStart and onStop; an event
		// posted while the activity is stopped, such as a finished upload, is not delivered to it.
		EventBus.getDefault().register(this)
	}
	
	public override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}
	
	// Refreshes the idea list on every return to this screen, so ideas added elsewhere appear. On
	// first start this runs after showOrHideFtp has already filled the list once.
	override fun onResume() {
		if (canUseFtp) {
			loadFtpUploadSpinner()
		}
		super.onResume()
	}
	
	// apply writes asynchronously, so calling this on every keystroke does not block the UI thread
	// with disk writes.
	private fun putPref(key: String, value: String) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply()
	}
	
	/**
	 * loads the ideas in the FTP ideas dropdown
	 */
	private fun loadFtpUploadSpinner() {
		// launched coroutine to get all ideas from database
		defaultScope.launch {
			// The database read runs on the Default dispatcher; only the adapter swap goes back to
			// the UI thread.
			val ideas: List<Idea> = Idea.getAllIdeas()
			// Each label is the idea name plus its answer count: an idea with 3 answers shows as
			// "Name (3 " followed by the wNotes string and ")". ideaIdList keeps the same order,
			// so spinner position n maps to the n-th id.
			val ideaList = ideas.map { idea -> idea.name + " (" + idea.countAnswers() + " " + getString(R.string.wNotes) + ")" }
			val ideaIdList = ideas.map { idea -> idea.id }
			// display on UI
			runOnUiThread {
				spinFtpIdeaSelect.adapter = ArrayAdapter(this@ImportExportActivity.applicationContext,
					android.R.layout.simple_spinner_dropdown_item, ideaList )
				// The new listener maps a selected spinner position through ideaIdList; replacing
				// the adapter also replaces the previous selection.
				spinFtpIdeaSelect.onItemSelectedListener = FtpIdeaItemSelectedListener(this@ImportExportActivity, ideaIdList)
			}
		}
	}
	
	// TASK_STARTED is posted first so the status area is reset before any failure message. The
	// checks then run in order on the UI thread: an idea is selected, the device is online, the
	// port parses. Each failure posts its status and returns true; only when all pass is the work
	// handed to a coroutine, and false is returned.
	private fun ftpUpload(sftp: Boolean = false, uploadAll: Boolean = false): Boolean {
		EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.TASK_STARTED))
		val port = etFtpPort.text.toString().toIntOrNull()
		if (uploadSelectedIdeaId == -1L) {
			EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.NO_BOOK_TO_UPLOAD))
		} else if (!NetworkUtil.isOnline(this)) { // notify if no internet
			EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.NO_INTERNET))
		} else if (port == null) { // an empty port field fails as a connection does
			// Both events are posted: the connection event marks the server and port labels, and
			// the upload event shows a login failure and hides the upload bar.
			EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
			EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_FAILED))
		} else {
			// A mutable boolean holder handed to the coroutine's ftpUpload overload together with
			// the protocol, port and uploadAll flag.
			var result = Ref.BooleanRef() // 'transfer status' boolean = true if file is successfully transferred, for spinner
			// launched coroutine to upload, is updated using events
			defaultScope.launch { ftpUpload(sftp, port, result, uploadAll) }
			return false
		}
		return true
	}
	
	/**
	 * loads downloadZips list in the ftp session
	 */
	private fun ftpLoadZips(sftp: Boolean = false) {
		// Same checks as ftpUpload apart from the idea selection; the listing reports its progress
		// and result as FtpDownloadZipsListStatusEvent.
		EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.TASK_STARTED))
		val port = etFtpPort.text.toString().toIntOrNull()
		if (!NetworkUtil.isOnline(this)) { // notify if no internet
			EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.NO_INTERNET))
		} else if (port == null) { // an empty port field fails as a connection does
			EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
			EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_FAILED))
		} else {
			// launched coroutine to get list. is updated using events
			defaultScope.launch { ftpLoadZips(sftp, port) }
		}
	}
	
	/**
	 * loads the zips in the ftp zips dropdown
	 */
	private fun loadFtpDownloadSpinner() {
		Log.v("SettingsActivity", "downloadZips size: " + downloadZips.size)
		// The adapter uses the application context, and its items are the raw file names in
		// downloadZips order.
		spinFtpDownloadZipSelect.adapter = ArrayAdapter(this@ImportExportActivity.applicationContext,
			android.R.layout.simple_spinner_dropdown_item, downloadZips)
		spinFtpDownloadZipSelect.onItemSelectedListener = FtpDownloadZipItemSelectedListener()
	}
	
	/**
	 * shows the loaded zips in the ftp zips dropdown
	 */
	fun onFtpDownloadZipsLoaded(fileNames: List<String>) {
		// An empty list returns early, so the spinner, download button and hint stay hidden, as
		// the TASK_STARTED handler left them.
		if (fileNames.isEmpty()) return
		// ZIP FILES FOUND
		downloadZips = fileNames
		// show dropdown with list
		spinFtpDownloadZipSelect.visibility = View.VISIBLE
		// show download button
		bFtpDownloadZip.visibility = View.VISIBLE
		// show 'select a zip to download' text
		tvFtpSelectIdeaToDownload.visibility = View.VISIBLE
		// update view
		loadFtpDownloadSpinner()
	}
	
	/**
	 * downloads selected ZIP in the ftp zips dropdown
	 */
	private fun ftpDownloadZip(sftp: Boolean = false) {
		// Same validation pattern as the listing. Only the protocol and port are passed on to the
		// coroutine.
		EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.TASK_STARTED))
		val port = etFtpPort.text.toString().toIntOrNull()
		if (!NetworkUtil.isOnline(this)) { // notify if no internet
			EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.NO_INTERNET))
		} else if (port == null) { // an empty port field fails as a connection does
			EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
			EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_FAILED))
		} else {
			// launched coroutine to download the zip. is updated using events
			defaultScope.launch { ftpDownloadZip(sftp, port) }
		}
	}
	
	// Runs on the main thread whichever thread posted the event. A status whose stringId is 0
	// shows no toast. Labels are reset first so that only the fields tied to this failure end up
	// marked; for example, FAIL_CREDENTIALS marks username and password.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onConnectionStatusEvent(event: FtpConnectionStatusEvent) {
		if (event.status.stringId != 0) {
			Toast.makeText(this,"connection status... : " + getString(event.status.stringId), Toast.LENGTH_SHORT).show()
		}
		resetAllFieldLabels()
		when (event.status) {
			FtpConnectionStatus.FAIL_NO_INTERNET -> {
				// The no-internet notice is appended to the test button's own text;
				// resetAllFieldLabels restores the plain text on the next connection event.
				bFtpTestConnection.text = "${getString(R.string.bFtpTestConnection)} : ${getString(R.string.no_internet)}"
			}
			FtpConnectionStatus.FAIL_CONNECT_AND_LOGIN -> {
				markFieldLabel(tvFtpServer)
				markFieldLabel(tvFtpUsername)
				markFieldLabel(tvFtpPassword)
			}
			FtpConnectionStatus.FAIL_CREDENTIALS -> {
				markFieldLabel(tvFtpUsername)
				markFieldLabel(tvFtpPassword)
			}
			FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT -> {
				markFieldLabel(tvFtpServer)
				markFieldLabel(tvFtpPort)
			}
			FtpConnectionStatus.FAIL_FOLDER -> {
				markFieldLabel(tvFtpFolder)
			}
			else -> {}
		}
	}
	
	// TASK_STARTED hides everything a previous listing or download showed; the spinner, download
	// button and hint come back only through onFtpDownloadZipsLoaded with a non-empty list.
	// Terminal states hide the bar.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFtpDownloadZipsListStatusEvent(event: FtpDownloadZipsListStatusEvent) {
		when(event.status) {
			FtpDownloadZipsListStatus.TASK_STARTED -> {
				// this updates UI by resetting the texts
				resetAllFieldLabels()
				pbFtpDownloadingZipsList.visibility = View.VISIBLE
				showFtpDownloadZipsListStatusText(getString(R.string.verifying_login_credentials))
				// hide download button
				bFtpDownloadZip.visibility = View.GONE
				// hide any previous error messages
				tvFtpDownloadZipFeedbackText.visibility = View.GONE
				tvFtpDownloadZipFeedbackTextError.visibility = View.GONE
				// hide dropdown with list
				spinFtpDownloadZipSelect.visibility = View.GONE
				// hide 'select a zip to download' text
				tvFtpSelectIdeaToDownload.visibility = View.GONE
			}
			FtpDownloadZipsListStatus.LOGIN_FAILED -> {
				pbFtpDownloadingZipsList.visibility = View.GONE
				showFtpDownloadZipsListStatusText(getString(R.string.could_not_log_in), true)
			}
			// An intermediate step, so the bar stays visible.
			FtpDownloadZipsListStatus.LOGIN_SUCCESS -> {
				showFtpDownloadZipsListStatusText(getString(R.string.downloading_list))
			}
			FtpDownloadZipsListStatus.DOWNLOAD_FAILED -> {
				pbFtpDownloadingZipsList.visibility = View.GONE
				showFtpDownloadZipsListStatusText(getString(R.string.downloading_list_failed), true)
			}
			FtpDownloadZipsListStatus.SUCCESS -> {
				pbFtpDownloadingZipsList.visibility = View.GONE
				showFtpDownloadZipsListStatusText(getString(R.string.list_downloaded))
			}
			FtpDownloadZipsListStatus.NO_ZIPS_FOUND -> {
				pbFtpDownloadingZipsList.visibility = View.GONE
				showFtpDownloadZipsListStatusText(getString(R.string.no_zip_files_found), true)
			}
			FtpDownloadZipsListStatus.NO_INTERNET -> {
				pbFtpDownloadingZipsList.visibility = View.GONE
				showFtpDownloadZipsListStatusText(getString(R.string.no_internet), true)
			}
			else -> {}
		}
	}
	
	// Mirrors the listing handler: intermediate states keep the bar visible and terminal states
	// hide it. Importing the downloaded file is triggered separately, by
	// ImportIdeasFromDownloadedFileEvent.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFtpDownloadZipStatusEvent(event: FtpDownloadZipStatusEvent) {
		when(event.status) {
			FtpDownloadZipStatus.TASK_STARTED -> {
				// this updates UI by resetting the texts
				resetAllFieldLabels()
				pbFtpDownloadingZip.visibility = View.VISIBLE
				showFtpDownloadZipStatusText(getString(R.string.verifying_login_credentials))
			}
			FtpDownloadZipStatus.LOGIN_FAILED -> {
				pbFtpDownloadingZip.visibility = View.GONE
				showFtpDownloadZipStatusText(getString(R.string.could_not_log_in), true)
			}
			FtpDownloadZipStatus.LOGIN_SUCCESS -> {
				showFtpDownloadZipStatusText(getString(R.string.downloading_zip_file))
			}
			FtpDownloadZipStatus.DOWNLOAD_FAILED -> {
				pbFtpDownloadingZip.visibility = View.GONE
				showFtpDownloadZipStatusText(getString(R.string.downloading_zip_failed), true)
			}
			FtpDownloadZipStatus.DOWNLOAD_SUCCESS -> {
				showFtpDownloadZipStatusText(getString(R.string.file_downloaded))
				pbFtpDownloadingZip.visibility = View.GONE
			}
			FtpDownloadZipStatus.NO_INTERNET -> {
				pbFtpDownloadingZip.visibility = View.GONE
				showFtpDownloadZipStatusText(getString(R.string.no_internet), true)
			}
			else -> {}
		}
	}
	
	// LOGIN_SUCCESS and ZIP_SUCCESS are intermediate and keep the bar; every other handled state
	// hides it. UPLOAD_FAILED shows its message through the normal status view rather than the
	// error view, and adds a toast.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFtpUploadStatusEvent(event: FtpUploadStatusEvent) {
		when(event.status) {
			FtpUploadStatus.TASK_STARTED -> {
				// this updates UI by resetting the texts
				resetAllFieldLabels()
				pbFtpUploading.visibility = View.VISIBLE
				showFtpUploadStatusText(getString(R.string.verifying_login_credentials))
			}
			FtpUploadStatus.NO_BOOK_TO_UPLOAD -> {
				showFtpUploadStatusText(getString(R.string.no_idea_found), true)
				pbFtpUploading.visibility = View.GONE
			}
			FtpUploadStatus.ZIP_FAILED -> {
				showFtpUploadStatusText(getString(R.string.could_not_create_zip_file_to_upload), true)
				pbFtpUploading.visibility = View.GONE
			}
			FtpUploadStatus.LOGIN_FAILED -> {
				showFtpUploadStatusText(getString(R.string.could_not_log_in), true)
				pbFtpUploading.visibility = View.GONE
			}
			FtpUploadStatus.LOGIN_SUCCESS -> {
				showFtpUploadStatusText(getString(R.string.creating_zip_file_to_upload))
			}
			FtpUploadStatus.ZIP_SUCCESS -> {
				showFtpUploadStatusText(getString(R.string.uploading))
			}
			FtpUploadStatus.UPLOAD_FAILED -> {
				showFtpUploadStatusText(getString(R.string.upload_failed))
				Toast.makeText(applicationContext, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
				pbFtpUploading.visibility = View.GONE
			}
			FtpUploadStatus.SUCCESS -> {
				pbFtpUploading.visibility = View.GONE
				showFtpUploadStatusText(getString(R.string.success))
			}
			FtpUploadStatus.NO_INTERNET -> {
				showFtpUploadStatusText(getString(R.string.no_internet), true)
				pbFtpUploading.visibility = View.GONE
			}
			else -> {}
		}
	}
	
	// Progress 0 puts the unzip bar into indeterminate mode, values from 1 to 99 set its progress,
	// and 100 ends the import step. For example, onImportIdeasFromDownloadedFileEvent posts 50 and
	// then 100, and only the 100 event sets collection and can open the dialog.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun updateImportStatus(e: ImportUpdateStatusEvent) {
		val p = e.progress
		if (p == 0) {
			// set indeterminate mode
			pbUnzipping.isIndeterminate = true
			pbUnzipping.progress = 0
			pbUnzipping.visibility = View.VISIBLE
		} else if (p != 100) {
			pbUnzipping.progress = e.progress
			pbUnzipping.visibility = View.VISIBLE
		} else {
			pbUnzipping.visibility = View.GONE
			pbUnzipping.progress = 0
			// A null collection, as posted after a parse failure, also clears any earlier
			// collection, and no dialog appears.
			collection = e.collection
			// use 'collection' object for this
			if (collection != null) {
				// show dialog (how to import the ideas)
				showZipImportDialog("Found ${collection!!.ideas.size} ideas, exported ${MyMethods.getDateStringFromMilliseconds(collection!!.exportDate, "d-MMM-yyyy, HH:mm")}")
			}
		}
	}
	
	/**
	 * Receiving import zip event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onUnzipStatus(e: UnzipStatusEvent) {
		// The import task posts true before its work and false after it: true shows the bar in
		// indeterminate mode, and false hides it and switches indeterminate mode off.
		if (e.unzipping) {
			pbUnzipping.isIndeterminate = true
			pbUnzipping.progress = 30
			pbUnzipping.visibility = View.VISIBLE
		} else {
			pbUnzipping.isIndeterminate = false
			pbUnzipping.visibility = View.GONE
		}
	}
	
	/**
	 * Processes collection workload
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onImportIdeasFromDownloadedFileEvent(event: ImportIdeasFromDownloadedFileEvent) {
		// Runs entirely on the main thread. It unzips event.file into cache/unzipped/, reads the
		// JSON there, parses it with Gson and posts progress events; updateImportStatus then shows
		// the import dialog.
		Toast.makeText(this,"processing downloaded file", Toast.LENGTH_SHORT).show()
		// decompress the ZIP
		val targetLocation = cacheDir.toString() + UNZIPPED_FOLDER_NAME
		SettingsActivity.deleteRecursively(File(targetLocation)) // files of an earlier import must not be read as part of this one
		val decompress = Decompress(targetLocation, Importer.unzipBufferSize)
		decompress.unzipFromUri(this, Uri.fromFile(event.file))
		// load the JSON file from extracted folder
		val fileLocation = "$targetLocation${IdeasPresenterHTML.JSON_FILENAME}"
		val jsonFile = File(fileLocation)
		// Without a JSON file in the zip, no progress event is posted and no dialog appears.
		if (jsonFile.exists()) {
			try {
				// load file as string (can be > 1MB) and decode json
				val jsonString = Importer.loadStringFromFile(jsonFile)
				// The 50 event carries the previous collection, which updateImportStatus uses only
				// when the progress is 100.
				EventBus.getDefault().post(ImportUpdateStatusEvent(50, collection))
				// The TypeToken keeps the generic List element type at runtime, which Gson needs
				// to build CollectionForJson objects instead of plain maps.
				val collectionListType: Type = object : TypeToken<List<IdeasPresenterHTML.CollectionForJson>>() {}.type
				val listOfCollections: List<IdeasPresenterHTML.CollectionForJson> = Gson().fromJson(jsonString,
					collectionListType)
				// Only the first collection in the JSON array is used; an empty array throws here,
				// and the catch reports it as a failure.
				collection = listOfCollections[0]
				EventBus.getDefault().post(ImportUpdateStatusEvent(100, collection))
			} catch (e: Exception) {
				e.printStackTrace()
				// On failure, 100 is posted with null, which hides the bar and clears collection.
				EventBus.getDefault().post(ImportUpdateStatusEvent(100, null))
			}
		}
	}
	
	// Marks the label of a failed field as all caps, bold and in NoteActionColor; resetFieldLabel
	// undoes exactly these three settings.
	fun markFieldLabel(tv: TextView) {
		tv.isAllCaps = true
		tv.setTypeface(null, Typeface.BOLD)
		tv.setTextColor(ContextCompat.getColor(this, R.color.NoteActionColor))
	}

	fun resetFieldLabel(tv: TextView) {
		tv.setTypeface(null, Typeface.NORMAL)
		tv.isAllCaps = false
		tv.setTextColor(ContextCompat.getColor(this, R.color.White))
	}

	// Also restores the test button's text, which the FAIL_NO_INTERNET handler changes.
	fun resetAllFieldLabels() {
		bFtpTestConnection.text = getString(R.string.bFtpTestConnection)
		resetFieldLabel(tvFtpServer)
		resetFieldLabel(tvFtpUsername)
		resetFieldLabel(tvFtpServer)
		resetFieldLabel(tvFtpPort)
		resetFieldLabel(tvFtpPassword)
		resetFieldLabel(tvFtpFolder)
	}
	
	// Linear search over every question of every set; returns the first question whose id matches,
	// or null when there is no collection, no sets or no match.
	private fun getForJsonQuestionBasedOnQid(qId: Long): IdeasPresenterHTML.QuestionForJson? {
		if (collection != null && collection!!.sets != null) {
			for (set in collection!!.sets) {
				for (q in set.questions) {
					if (q.questionId == qId) {
						return q
					}
				}
			}
		}
		return null
	}
	
	/**
	 * Processes for number of answers and number of ideas
	 */
	inner class ImportIdeasCollectionTask(private val _knownIdeasToNotes: Boolean) : AsyncTask<Void, Void, Void>(), ProgressingAsyncTask {
		
		private var progressvalue = 0
		/**
		 * publishProgress leads to onProgressUpdate on the UI thread, which does nothing beyond
		 * the base call.
		 */
		override fun doProgress() {
			publishProgress()
		}
		
		/**
		 * Runs on the UI thread before doInBackground and shows the busy bar only when there is a
		 * collection to import.
		 */
		override fun onPreExecute() {
			super.onPreExecute()
			if (collection != null) {
				EventBus.getDefault().post(UnzipStatusEvent(true))
			}
		}
		
		/**
		 * Reads collection directly, so the dialogs must finish narrowing it before execute is
		 * called. For each idea, either merges into an existing idea of the same name, when
		 * knownIdeasToNotes is set and a match exists, or creates and saves a new Idea, and then
		 * adds its answers.
		 */
		override fun doInBackground(vararg params: Void?): Void? {
			// App questions are loaded once and reused for every idea, to map exported question
			// labels to app question ids.
			val allAppQuestionsProvidedByApp = Question.loadLabelled()
			if (collection != null) {
				for (forJsonIdea in collection!!.ideas) {
					var appIdea: Idea?
					var isKnownIdea = false
					if (_knownIdeasToNotes) {
						// look up existing Idea
						appIdea = getIdeaInAppWithIdeaName(forJsonIdea.ideaName)
						// For a known idea, no new idea is created; its exported description is
						// added as a note on the existing idea.
						if (appIdea != null) {
							isKnownIdea = true
							addCollectionIdeaContentAsNotes(appIdea, forJsonIdea)
						} else {
							// if not exists, create new
							appIdea = Idea(
								forJsonIdea.ideaName,
								forJsonIdea.description,
								Date(forJsonIdea.dateCreated),
								Date(forJsonIdea.dateChanged),
								forJsonIdea.highlight,
								forJsonIdea.status)
							appIdea.save()
						}
					} else {
						// add idea to app
						appIdea = Idea(
							forJsonIdea.ideaName,
							forJsonIdea.description,
							Date(forJsonIdea.dateCreated),
							Date(forJsonIdea.dateChanged),
							forJsonIdea.highlight,
							forJsonIdea.status)
						appIdea.save()
					}
					// add all notes or answers to appIdea
					addNotesOrAnswersFromCollection(appIdea, forJsonIdea, allAppQuestionsProvidedByApp, isKnownIdea)
					// isKnownIdea was passed above as knownIdeasToNotes, so a matched idea's
					// answers are stored as notes without a question link. Question sets are
					// attached only to newly created ideas.
					if (!isKnownIdea) {
						// add the question sets to appIdea
						Qset.addAllToIdea(appIdea)
					}
					// report progress
					doProgress()
				}
			}
			return null
		}
		
		override fun onProgressUpdate(vararg values: Void?) {
			super.onProgressUpdate(*values)
		}
		
		/**
		 * Runs only when the task was not cancelled; it hides the bar and shows the completion
		 * toast even when nothing was imported.
		 */
		override fun onPostExecute(result: Void?) {
			super.onPostExecute(result)
			EventBus.getDefault().post(UnzipStatusEvent(false))
			Toast.makeText(this@ImportExportActivity.applicationContext,"Ideas are imported", Toast.LENGTH_SHORT).show()
		}
		
		/**
		 * Looks up idea by name, returns null if it does not exist.
		 */
		private fun getIdeaInAppWithIdeaName(ideaName: String): Idea? {
			// Loads all ideas on every call, and the first case-insensitive match wins: "Garden"
			// matches an app idea named "garden".
			val ideas = Idea.getAllIdeas()
			for (idea in ideas) {
				if (idea.getName().equals(ideaName, ignoreCase = true)) {
					return idea
				}
			}
			return null
		}
		
		/**
		 * Adds the idea description as a note to an existing idea
		 */
		private fun addCollectionIdeaContentAsNotes(appIdea: Idea, forJsonIdea: IdeasPresenterHTML.IdeaForJson) {
			// An empty description adds nothing. The note takes the collection's export date as
			// both its created and changed date.
			val ideaDescription = forJsonIdea.description
			if (ideaDescription != "") {
				if (collection != null) {
					val n = Answer(appIdea, ideaDescription, Date(collection!!.exportDate), Date(collection!!.exportDate))
					n.save()
				}
			}
		}
	}
	
	
	/**
	 * Returns whether Idea exists in app's database
	 */
	private fun hasCollectionKnownIdeaNames(_collection: IdeasPresenterHTML.CollectionForJson?): Boolean {
		// Returns true as soon as one collection idea name equals any app idea name, ignoring
		// case; returns false for a null or empty collection.
		val ideas = Idea.getAllIdeas()
		if (_collection != null && !_collection.ideas.isEmpty()) {
			for (ideaForJson in _collection.ideas) {
				for (idea in ideas) {
					if (idea.getName().equals(ideaForJson.ideaName, ignoreCase = true)) {
						return true
					}
				}
			}
		}
		return false
	}
	
	/**
	 * Get ID of question if exists
	 */
	private fun getAppQuestionId(questionLabel: String, allAppQuestionsProvidedByApp: ArrayList<Question>): Long? {
		// Matches exported questions to app questions by exact, case-sensitive label rather than
		// by id; the first match wins, and null means there is no such label.
		for (question in allAppQuestionsProvidedByApp) {
			// look up question in app, return id of found java Question
			if (question.questionLabel == questionLabel) {
				return question.id
			}
		}
		return null
	}
	
	
	/**
	 * Adding notes to idea
	 */
	private fun addNotesOrAnswersFromCollection(appIdea: Idea, forJsonIdea: IdeasPresenterHTML.IdeaForJson, allAppQuestionsProvidedByApp: ArrayList<Question>, knownIdeasToNotes: Boolean) {
		// Three cases, with a relatedQuestion of -1 meaning the answer has no question. A question
		// answer with empty text on a known idea is skipped. A question answer on a new idea is
		// saved linked to the app question found through its label, or to no question, and then
		// continue skips the media step. Everything else is saved as a plain note, and its media
		// is copied. For example, an empty answer to question 5 is skipped for a known idea but
		// saved for a new one.
		var appQuestion: Question?
		for (forJsonAnswer in forJsonIdea.ideaAnswers) {
			// an unanswered question becomes no note
			if (forJsonAnswer.relatedQuestion != -1L && knownIdeasToNotes && forJsonAnswer.text.isEmpty()) continue
			// create ideaAnswer for appIdea
			if (forJsonAnswer.relatedQuestion != -1L && !knownIdeasToNotes) {
				// Resolution runs from exported question id to exported question label to app
				// question id; if any step finds nothing, the answer is saved without a question.
				val qf = getForJsonQuestionBasedOnQid(forJsonAnswer.relatedQuestion)
				val questionId = if (qf != null) {
					getAppQuestionId(qf.questionLabel, allAppQuestionsProvidedByApp)
				} else {
					null
				}
				if (questionId != null) {
					// ActiveAndroid's Model.load fetches the app's Question row with that id.
					appQuestion = Model.load(
						Question::class.java,
						questionId)
				} else {
					appQuestion = null
				}
				val possibleAnswer = Answer(
					appIdea,
					appQuestion,
					Date(forJsonAnswer.dateCreated),
					Date(forJsonAnswer.dateChanged),
					forJsonAnswer.highlight,
					forJsonAnswer.type,
					forJsonAnswer.text,
					forJsonAnswer.audioFilename,
					forJsonAnswer.audioFilesize,
					forJsonAnswer.pictureFilename,
					forJsonAnswer.pictureFilesize,
					forJsonAnswer.width,
					forJsonAnswer.height)
				possibleAnswer.save()
				continue
			} else {
				// no questionId, save plain answer
				val possibleAnswer = Answer(
					appIdea,
					null,
					Date(forJsonAnswer.dateCreated),
					Date(forJsonAnswer.dateChanged),
					forJsonAnswer.highlight,
					forJsonAnswer.type,
					forJsonAnswer.text, // text
					forJsonAnswer.audioFilename, // audioFileName
					forJsonAnswer.audioFilesize, // audioFileSize
					forJsonAnswer.pictureFilename, // pictureFileName
					forJsonAnswer.pictureFilesize, // pictureFileSize
					forJsonAnswer.width, // width
					forJsonAnswer.height) // height
				// After this plain note is saved, the media files it names are copied; only the
				// three type strings below trigger a copy, and any other type copies nothing.
				possibleAnswer.save()
			}
			// move audio/pictures to app layer
			when (forJsonAnswer.type) {
				"audio" -> {
					copyToMediaFolder(forJsonAnswer.audioFilename)
				}
				"picture" -> {
					copyToMediaFolder(forJsonAnswer.pictureFilename)
				}
				"picture audio" -> {
					copyToMediaFolder(forJsonAnswer.audioFilename)
					copyToMediaFolder(forJsonAnswer.pictureFilename)
				}
			}
		}
	}
	
	// Looks in the unzipped folder for the name that SettingsActivity.toMp4FileName builds from
	// the file's base name. If found, it copies that file into the app's private media directory
	// under the original base name. It runs on the import task's worker thread, so toasts go
	// through runOnUiThread.
	private fun copyToMediaFolder(fileName: String) {
		// Only the last path segment is kept, so a stored path like dir/a.jpg becomes a.jpg.
		val f = File(fileName)
		val shortName = f.name
		val mp4FileName = SettingsActivity.toMp4FileName(shortName)
		val unzippedFile = File("$cacheDir$UNZIPPED_FOLDER_NAME$mp4FileName")
		if (unzippedFile.exists()) {
			App.ensureMediaDir()
			
			// location we want to save the extracted file:
			val folder = applicationContext.getDir("media", MODE_PRIVATE)
			val newFile = File(folder, shortName)
			
			// copy extracted file to FilesDir location
			try {
				// With overwrite set to true, an existing file with the same name is replaced
				// instead of causing an exception.
				unzippedFile.copyTo(newFile, true)
			} catch (ioe: IOException) {
				runOnUiThread { Toast.makeText(applicationContext,"Something went wrong with copying the media file to your app", Toast.LENGTH_SHORT).show() }
				Log.e("SettingsActivity", "Error bij copyTo: " + ioe.message)
			}
		} else {
			runOnUiThread { Toast.makeText(applicationContext, this.getString(R.string.toastFileNotFoundInZip), Toast.LENGTH_SHORT).show() }
		}
	}
	
	// The user's choice comes back through the listener callbacks this activity overrides, such as
	// onAddKnownAsNew and onAddKnownAsNotes.
	private fun showKnownIdeasDialog() {
		val dkii = DialogKnownIdeasImport()
		dkii.show(supportFragmentManager, "knownIdeasImpoertDialog")
	}
	
	/**
	 * Callbacks for Dialog Answer
	 */
	override fun onAddKnownAsNew() {
		// add/import all ideas as new ideas
		importIdeasCollectionTask =
			ImportIdeasCollectionTask(false)
				.execute()
	}
	
	// Known ideas get their content added as notes; collection ideas with no match are still
	// created as new ideas.
	override fun onAddKnownAsNotes() {
		importIdeasCollectionTask =
			ImportIdeasCollectionTask(true)
				.execute()
	}
	
	// The status view and the error view share one slot: afterwards exactly one of them is
	// visible, or neither after a reset. The error path hides the status view but leaves its old
	// text in place.
	fun showStatusText(tvStatus: TextView, tvError: TextView, text: String, isError: Boolean = false, reset: Boolean = false) {
		if (reset) {
			tvStatus.text = ""
			tvError.text = ""
			tvStatus.visibility = View.GONE
			tvError.visibility = View.GONE
		} else {
			if (isError) {
				tvError.text = text
				tvStatus.visibility = View.GONE
				tvError.visibility = View.VISIBLE
			} else {
				tvStatus.visibility = View.VISIBLE
				tvError.visibility = View.GONE
				tvStatus.text = text
			}
		}
	}
	
	private fun showFtpUploadStatusText(message: String, isError: Boolean = false, resetAll: Boolean = false) {
		showStatusText(tvFtpUploadFeedbackText, tvFtpUploadFeedbackTextError, message, isError, resetAll)
	}
	
	private fun showFtpDownloadZipsListStatusText(message: String, isError: Boolean = false, resetAll: Boolean = false) {
		showStatusText(tvFtpDownloadZipsListFeedbackText, tvFtpDownloadZipsListFeedbackTextError, message, isError, resetAll)
	}
	
	private fun showFtpDownloadZipStatusText(message: String, isError: Boolean = false, resetAll: Boolean = false) {
		showStatusText(tvFtpDownloadZipFeedbackText, tvFtpDownloadZipFeedbackTextError, message, isError, resetAll)
	}
	
	
	// bind views
	private fun bindViews() {
		// Must run right after setContentView and before any code that reads these lateinit
		// fields, which otherwise throw UninitializedPropertyAccessException.
		bToImportFromText = findViewById(R.id.bToImportFromText)
		bToImportFromZip = findViewById(R.id.bToImportFromZip)
		pbUnzipping = findViewById(R.id.pbUnzipping)
		layFtpConnect = findViewById(R.id.layFtpConnect)
		pbTestConnection = findViewById(R.id.pbTestConnection)
		rbgFtpType = findViewById(R.id.rbgFtpType)
		rbTypeFtp = findViewById(R.id.rbTypeFtp)
		rbTypeSftp = findViewById(R.id.rbTypeSftp)
		bFtpTestConnection = findViewById(R.id.bFtpTestConnection)
		bFtpUpload = findViewById(R.id.bFtpUpload)
		bFtpUploadAll = findViewById(R.id.bFtpUploadAll)
		bFtpDownloadZipsList = findViewById(R.id.bFtpDownloadZipsList)
		bFtpDownloadZip = findViewById(R.id.bFtpDownloadZip)
		etFtpServer = findViewById(R.id.etFtpServer)
		etFtpPort = findViewById(R.id.etFtpPort)
		etFtpUsername = findViewById(R.id.etFtpUsername)
		etFtpPassword = findViewById(R.id.etFtpPassword)
		etFtpFolder = findViewById(R.id.etFtpFolder)
		spinFtpIdeaSelect = findViewById(R.id.spinFtpIdeaSelect)
		spinFtpDownloadZipSelect = findViewById(R.id.spinFtpDownloadZipSelect)
		pbFtpUploading = findViewById(R.id.pbFtpUploading)
		pbFtpDownloadingZipsList= findViewById(R.id.pbFtpDownloadingZipsList)
		pbFtpDownloadingZip = findViewById(R.id.pbFtpDownloadingZip)
		tvFtpUploadFeedbackTextError = findViewById(R.id.tvFtpUploadFeedbackTextError)
		tvFtpUploadFeedbackText = findViewById(R.id.tvFtpUploadFeedbackText)
		tvFtpDownloadZipsListFeedbackText = findViewById(R.id.tvFtpDownloadZipsListFeedbackText)
		tvFtpDownloadZipsListFeedbackTextError = findViewById(R.id.tvFtpDownloadZipsListFeedbackTextError)
		tvFtpDownloadZipFeedbackText = findViewById(R.id.tvFtpDownloadZipFeedbackText)
		tvFtpDownloadZipFeedbackTextError = findViewById(R.id.tvFtpDownloadZipFeedbackTextError)
		tvFtpSelectIdeaToDownload = findViewById(R.id.tvFtpSelectIdeaToDownload)
		tvFtpServer = findViewById(R.id.tvFtpServer)
		tvFtpUsername = findViewById(R.id.tvFtpUsername)
		tvFtpServer = findViewById(R.id.tvFtpServer)
		tvFtpPort = findViewById(R.id.tvFtpPort)
		tvFtpPassword = findViewById(R.id.tvFtpPassword)
		tvFtpFolder = findViewById(R.id.tvFtpFolder)
	}

	// The KEY_ values are the SharedPreferences keys written by putPref and by the protocol radio
	// listener. VAL_FTP and VAL_SFTP are the two stored protocol types.
	companion object {
		const val KEY_FTP_TYPE = "KEY_FTP_TYPE"
		const val KEY_FTP_PORT = "KEY_FTP_PORT"
		const val KEY_FTP_SERVER = "KEY_FTP_SERVER"
		const val KEY_FTP_FOLDER = "KEY_FTP_FOLDER"
		const val KEY_FTP_USERNAME = "KEY_FTP_USERNAME"
		const val KEY_FTP_PASSWORD = "KEY_FTP_PASSWORD"
		const val KEY_LAST_STORED = "KEY_LAST_STORED"
		/**
		 * Appended to cacheDir's path; the leading slash separates it from the cache path, and the
		 * trailing slash lets file names be appended directly.
		 */
		const val UNZIPPED_FOLDER_NAME = "/unzipped/"
		const val JSON_FILENAME = "ig.json"

		const val SKU_TEST = "android.test.purchased"
		const val SKU_FTP_SFTP = "ftp_sftp"

		const val VAL_FTP = "VAL_FTP"
		const val VAL_SFTP = "VAL_SFTP"
	}
}
