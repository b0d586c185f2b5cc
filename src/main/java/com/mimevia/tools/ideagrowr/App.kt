/*
 * Bootstraps the app process: on start it registers itself on the EventBus, configures the
 * ActiveAndroid database with every model class, and obtains the three controller singletons. It
 * then runs one-time data setup in order: default Q-sets are seeded when none exist, an AppStatus
 * record is ensured, "qSilly" is attached to existing ideas, and idea-qset links of non-default
 * Q-sets are marked passive. Progress of the last two steps is tracked in shared prefs and in
 * AppStatus so they are not repeated. The @Subscribe handlers only forward event fields to one
 * controller, and the companion object keeps the application context and copies files into a
 * private "media" directory under timestamped names.
 */
package com.mimevia.tools.ideagrowr

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.activeandroid.ActiveAndroid
import com.activeandroid.Configuration
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import com.mimevia.tools.ideagrowr.data.User
import com.mimevia.tools.ideagrowr.data.perspectives.IdeaPerspectiveValue
import com.mimevia.tools.ideagrowr.data.perspectives.Perspective
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveCompositionPart
import com.mimevia.tools.ideagrowr.data.perspectives.PerspectiveLabel
import com.mimevia.tools.ideagrowr.idea.UpdateCoreController
import com.mimevia.tools.ideagrowr.idea.events.InitUpdateCoreEvent
import com.mimevia.tools.ideagrowr.idea.events.RequestUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.SaveUpdateCoreEvent
import com.mimevia.tools.ideagrowr.idea.events.StoreUpdateCoreContentEvent
import com.mimevia.tools.ideagrowr.idea.events.UpdateCoreClearEvent
import com.mimevia.tools.ideagrowr.ideas.AllIdeasController
import com.mimevia.tools.ideagrowr.ideas.events.AllIdeasClearEvent
import com.mimevia.tools.ideagrowr.ideas.events.IdeaTappedEvent
import com.mimevia.tools.ideagrowr.ideas.events.InitAllIdeasEvent
import com.mimevia.tools.ideagrowr.ideas.events.PerspectiveLabelSelected
import com.mimevia.tools.ideagrowr.ideas.events.PerspectiveSelectedEvent
import com.mimevia.tools.ideagrowr.ideas.events.RequestAllIdeasContentEvent
import com.mimevia.tools.ideagrowr.questionsets.EditQsetController
import com.mimevia.tools.ideagrowr.questionsets.events.EditQsetControllerClearEvent
import com.mimevia.tools.ideagrowr.questionsets.events.InitEditQsetControllerEvent
import com.mimevia.tools.ideagrowr.questionsets.events.RequestEditQsetControllerContentEvent
import com.mimevia.tools.ideagrowr.questionsets.events.SaveEditQsetControllerEvent
import com.mimevia.tools.ideagrowr.questionsets.events.StoreEditQsetControllerContentEvent

import java.io.File
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class App : Application() {
    // track the instances of three controllers (each is implemented as SINGLETON):
    private var updateCoreController: UpdateCoreController? = null
    /**
     * These fields stay null until initControllers runs, so handlers use safe calls and an event
     * delivered before that is silently dropped.
     */
    private var allIdeasController: AllIdeasController? = null
    private var editQsetController: EditQsetController? = null

    override fun onCreate() {
        super.onCreate()
        // Stored first so the companion's media helpers have a context for the rest of the process
        // lifetime.
        context = this
        EventBus.getDefault().register(this)

        // initialize and set up the db / object model
        val configBuilder = Configuration.Builder(this)
        configBuilder.addModelClasses(Answer::class.java)
        configBuilder.addModelClasses(Question::class.java)
        configBuilder.addModelClasses(User::class.java)
        configBuilder.addModelClasses(Idea::class.java)
        configBuilder.addModelClasses(Qset::class.java)
        configBuilder.addModelClasses(AppStatus::class.java)
        configBuilder.addModelClasses(IdeaQset::class.java)
        configBuilder.addModelClasses(IdeaPerspectiveValue::class.java)
        configBuilder.addModelClasses(Perspective::class.java)
        configBuilder.addModelClasses(PerspectiveCompositionPart::class.java)
        configBuilder.addModelClasses(PerspectiveLabel::class.java)
        // Must run before any Model query or save below, since every later setup step reads or
        // writes these tables.
        ActiveAndroid.initialize(configBuilder.create())

        // set up the controllers:
        initControllers()

        // Load Q-sets.
        if (!Qset.hasAnyQsets()) {
            // Seeding runs in one transaction: if createDefaultQsets throws,
            // setTransactionSuccessful is skipped and endTransaction rolls everything back, so no
            // partial default set remains.
            ActiveAndroid.beginTransaction()
            try {
                Qset.createDefaultQsets(this)
                ActiveAndroid.setTransactionSuccessful()
            } finally {
                ActiveAndroid.endTransaction()
            }
        }

        // ensure AppStatus record exists
        if (Model.load(AppStatus::class.java, 1) == null) {
            val status = AppStatus(false)
            status.save()
        }

        // check whether we need to migrate "qSilly":
        migrateSillyQset()

        // check whether we have to set the idea-qset status of non-default q-sets to "passive":
        markIdeaQsetsPassive()
    }

    /**
     * Each getInstance call returns the shared controller instance, and the event handlers below
     * reach the controllers only through these fields.
     */
    private fun initControllers() {
        allIdeasController = AllIdeasController.getInstance(this)
        updateCoreController = UpdateCoreController.getInstance(this)
        editQsetController = EditQsetController.getInstance(this)
    }

    /**
     * Runs on every start but does work only until the pref holds "true"; a missing key reads as
     * "unchecked" and so also triggers the check.
     */
    private fun migrateSillyQset() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // We keep track of the migration progress in shared prefs.
        val sillyMigrationKey = "1_44_Silly"
        val sillyMigrationStatus = prefs.getString(sillyMigrationKey, "unchecked")
        if (sillyMigrationStatus != "true") {
            // check whether default silly q-set is provided
            if (isSillyQsetProvided(sillyMigrationKey)) {
                // The app already provides qSilly, so only the flag is recorded and no ideas are
                // changed.
                setFlag(prefs, sillyMigrationKey)
            } else {
                // We have to actively add qSilly to all existing ideas:
                Qset.createSillyQset()
                val ideas = Idea.getAllIdeas()
                // Fetched by name right after creation so each existing idea is linked to that
                // same record; this path runs outside a transaction, so a failure midway leaves
                // some ideas linked and the flag unset.
                val silly = Select().from(Qset::class.java).where("name = ?", "qSilly").executeSingle<Qset>()
                for (idea in ideas) {
                    idea.addQset(silly)
                }
                setFlag(prefs, sillyMigrationKey)
            }
        }
    }

    /**
     * Returns true only when the key equals "1_44_Silly" and some Q-set named "qSilly" has
     * providedByApp set; any other key, or a qSilly the app does not provide, gives false.
     */
    private fun isSillyQsetProvided(migrationKey: String?): Boolean {
        if (migrationKey == "1_44_Silly") {
            val providedQsets = Qset.getAllByName()
            for (qset in providedQsets) {
                if (qset.name == "qSilly") {
                    if (qset.providedByApp) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun markIdeaQsetsPassive() {
        // A flag of 0 means the update has not run yet; once it is set to 1 this whole block is
        // skipped on later starts.
        if (AppStatus.getDidQsetStatusUpdate() == 0) {
            ActiveAndroid.beginTransaction()
            try {
                val nonDefaultQsets = Qset.getNonDefaultQsets()
                // A null or empty list still reaches the flag update, so the pass is recorded as
                // done even when there is nothing to mark.
                if (nonDefaultQsets != null && !nonDefaultQsets.isEmpty()) {
                    for (qset in nonDefaultQsets) {
                        val ideaQsets = IdeaQset.getForQset(qset)
                        for (ideaQset in ideaQsets) {
                            ideaQset.status = "passive"
                            ideaQset.save()
                        }
                    }
                }
                // Set inside the transaction after every IdeaQset has been saved; if a save
                // throws, setTransactionSuccessful is skipped and endTransaction rolls back the
                // status changes.
                AppStatus.setDidQsetStatusUpdate(1)
                ActiveAndroid.setTransactionSuccessful()
            } finally {
                ActiveAndroid.endTransaction()
            }
        }
    }

    private fun setFlag(prefs: SharedPreferences, key: String) {
        val editor = prefs.edit()
        editor.putString(key, "true")
        // apply updates the in-memory prefs at once and writes them to disk asynchronously.
        editor.apply()
    }

    /**
     * Each handler below is invoked by EventBus and passes the event's fields straight through to
     * the matching controller method, adding no logic of its own.
     */
    @Subscribe
    fun onInitUpdateCoreEvent(event: InitUpdateCoreEvent) {
        updateCoreController?.init(event.ideaId)
    }

    @Subscribe
    fun onRequestUpdateCoreContentEvent(event: RequestUpdateCoreContentEvent?) {
        updateCoreController?.request()
    }

    @Subscribe
    fun onStoreUpdateCoreContentEvent(event: StoreUpdateCoreContentEvent) {
        updateCoreController?.store(event.setPerspectiveViews, event.ideaId, event.ideaName, event.ideaDescription)
    }

    @Subscribe
    fun onSaveUpdateCoreEvent(event: SaveUpdateCoreEvent) {
        updateCoreController?.save(event.setPerspectiveViews, event.ideaId, event.ideaName, event.ideaDescription)
    }

    @Subscribe
    fun onUpdateCoreClearEvent(event: UpdateCoreClearEvent?) {
        updateCoreController?.clear()
    }

    @Subscribe
    fun onInitAllIdeasControllerEvent(event: InitAllIdeasEvent) {
        allIdeasController?.init(event.inPerspectiveEditMode)
    }

    @Subscribe
    fun onPerspectiveLabelSelected(event: PerspectiveLabelSelected) {
        // previousValueId is forwarded unchanged alongside the idea and label ids.
        allIdeasController?.perspectiveLabelSelected(event.ideaId, event.labelId, event.previousValueId)
    }

    @Subscribe
    fun onIdeaTappedEvent(event: IdeaTappedEvent) {
        allIdeasController?.ideaTapped(event.ideaId, event.labelIdForThisIdea)
    }

    @Subscribe
    fun onPerspectiveSelectedEvent(event: PerspectiveSelectedEvent) {
        allIdeasController?.perspectiveSelected(event.selectedPosition)
    }

    @Subscribe
    fun onAllIdeasClearEvent(event: AllIdeasClearEvent) {
        // The first visible list position is handed to clear along with the reset.
        allIdeasController?.clear(event.firstVisiblePosition)
    }

    @Subscribe
    fun onRequestAllIdeasContentEvent(event: RequestAllIdeasContentEvent?) {
        allIdeasController?.reloadContent()
    }

    @Subscribe
    fun onInitEditQsetControllerEvent(event: InitEditQsetControllerEvent) {
        editQsetController?.init(event.ideaId, event.qsetId)
    }

    @Subscribe
    fun onRequestEditQsetControllerContentEvent(event: RequestEditQsetControllerContentEvent?) {
        editQsetController?.request()
    }

    @Subscribe
    fun onStoreEditQsetControllerContentEvent(event: StoreEditQsetControllerContentEvent) {
        editQsetController?.store(event.qaViews, event.qsetId, event.ideaId, event.qsetTitle)
    }

    @Subscribe
    fun onSaveEditQsetControllerEvent(event: SaveEditQsetControllerEvent) {
        editQsetController?.save(event.qaViews)
    }

    @Subscribe
    fun onEditQsetControllerClearEvent(event: EditQsetControllerClearEvent?) {
        editQsetController?.clear()
    }

    enum class MediaType {
        AUDIO, PICTURE
    }

    companion object {
        /**
         * Null until onCreate runs; while it is null, ensureMediaDir does nothing and
         * copyToMediaDir cannot resolve the media directory.
         */
        var context: Context? = null
            private set

        /**
         * getDir creates the "media" directory when it is missing and returns it.
         */
        fun ensureMediaDir() {
            val mediaDir = context?.getDir("media", Context.MODE_PRIVATE)
            if (mediaDir != null) {
                if (mediaDir.exists()) {
                    mediaDir.mkdir()
                }
            }
        }

        /**
         * Returns null when the source is null or does not exist, or when the copy into the media
         * directory fails.
         */
        fun toMediaFile(mediaType: MediaType?, fileToCopy: File?): File? {
            var mediaFile: File? = null
            if (fileToCopy != null && fileToCopy.exists()) {
                mediaFile = copyToMediaDir(fileToCopy.path, mediaType)
            }
            return mediaFile
        }

        fun copyFile(sourceFile: File?, destFile: File?) {
            if (sourceFile != null && destFile != null) {
                // copyTo does not overwrite: an existing destination or a missing source throws an
                // IOException subtype, which copyToMediaDir catches.
                sourceFile.copyTo(destFile)
            }
        }

        /**
         * Builds the target as media dir plus a generated name; with a null mediaType the name is
         * null, so file is null, copyFile does nothing, and null is returned.
         */
        private fun copyToMediaDir(originalFileUri: String?, mediaType: MediaType?): File? {
            var mediaFile: File? = null
            ensureMediaDir()
            val fileName = mediaFileName(mediaType)
            val mediaDir = context?.let { it.getDir("media", Context.MODE_PRIVATE) }
            val file = fileName?.let { File(mediaDir, it) }
            try {
                if (originalFileUri != null) {
                    val originalFile = File(originalFileUri)
                    copyFile(originalFile, file)
                    mediaFile = file
                }
            } catch (e: IOException) {
                // On failure the error is only printed and mediaFile stays null, so callers see
                // null rather than an exception.
                e.printStackTrace()
            }
            return mediaFile
        }

        /**
         * The name combines type and current milliseconds, e.g. a timestamp of 1700000000000 gives
         * "audio_1700000000000.amr" or "picture_1700000000000.png"; two calls in the same
         * millisecond yield the same name, so the second copy fails and returns null.
         */
        private fun mediaFileName(mediaType: MediaType?): String? {
            var fileName: String? = null
            val timestamp = System.currentTimeMillis()
            if (mediaType != null) {
                when (mediaType) {
                    MediaType.AUDIO -> fileName = "audio_$timestamp.amr"
                    MediaType.PICTURE -> fileName = "picture_$timestamp.png"
                }
            }
            return fileName
        }
    }
}
