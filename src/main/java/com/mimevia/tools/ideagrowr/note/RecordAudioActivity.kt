package com.mimevia.tools.ideagrowr.note

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mimevia.tools.ideagrowr.R

import java.io.File
import java.io.IOException

/**
 * Records one audio note into externalCacheDir/getTempAudioFileName(). CreateNoteActivity starts
 * it for result (code 250) and, on RESULT_OK, copies that file into its own temp audio file.
 * Back leaves with RESULT_CANCELED and drops the recording.
 */
class RecordAudioActivity : AppCompatActivity() {

    private var recorder: MediaRecorder? = null
    private lateinit var recordButton: Button
    private lateinit var doneButton: Button
    private lateinit var statusText: TextView

    companion object {
        private const val REQUEST_RECORD_AUDIO_PERMISSION = 350

        /**
         * The name of the recording in externalCacheDir. It differs from the editor's own temp
         * audio file, because the editor deletes that one before copying the recording over it.
         */
        fun getTempAudioFileName(): String {
            return "tempRecording.amr"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_audio)

        recordButton = findViewById(R.id.bRecordAudio)
        doneButton = findViewById(R.id.bRecordAudioDone)
        statusText = findViewById(R.id.tvRecordAudioStatus)

        // The same button starts and stops a recording; a new recording replaces the previous one.
        recordButton.setOnClickListener {
            if (recorder == null) {
                checkPermissionThenRecord()
            } else {
                stopRecording()
            }
        }

        doneButton.setOnClickListener {
            stopRecording()
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun getTempAudioFile(): File {
        return File(externalCacheDir, getTempAudioFileName())
    }

    /**
     * Runtime permissions exist only from API 23. Below that, recording starts directly.
     */
    private fun checkPermissionThenRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startRecording()
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, R.string.toastPermissionNeededToEnable, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)
        }
    }

    private fun startRecording() {
        val audioFile = getTempAudioFile()
        if (audioFile.exists()) {
            audioFile.delete()
        }

        val newRecorder = MediaRecorder()
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            newRecorder.setOutputFile(audioFile.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
        } catch (e: IOException) {
            Log.e("RecordAudioActivity", "startRecording failed", e)
            newRecorder.release()
            return
        } catch (e: RuntimeException) {
            // start() throws when the microphone cannot be used.
            Log.e("RecordAudioActivity", "startRecording failed", e)
            newRecorder.release()
            return
        }
        recorder = newRecorder

        recordButton.setText(R.string.notes_stop)
        statusText.setText(R.string.notes_recording)
    }

    /**
     * Does nothing while not recording. A recording stopped too early holds no audio: stop()
     * throws and the file is deleted.
     */
    private fun stopRecording() {
        val currentRecorder = recorder ?: return
        recorder = null
        try {
            currentRecorder.stop()
            statusText.setText(R.string.notes_recorded)
        } catch (e: RuntimeException) {
            getTempAudioFile().delete()
            statusText.setText(R.string.notes_record_hint)
        }
        currentRecorder.release()

        recordButton.setText(R.string.notes_record)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                Toast.makeText(this, R.string.toastPermissionDeniedNoAudioRecord, Toast.LENGTH_LONG).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        stopRecording()
        getTempAudioFile().delete()
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Leaving the screen in any other way still frees the microphone.
        stopRecording()
        super.onDestroy()
    }
}
