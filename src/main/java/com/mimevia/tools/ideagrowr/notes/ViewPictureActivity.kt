package com.mimevia.tools.ideagrowr.notes

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.mimevia.tools.ideagrowr.App
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.squareup.picasso.Picasso
import java.io.File
import ooo.oxo.library.widget.TouchImageView

class ViewPictureActivity : AppCompatActivity() {


    private var thisPicture: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this call has to come before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(androidx.core.view.WindowCompat.FEATURE_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_picture)


        // Set toolbar options
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.black_overlay))
            supportActionBar?.setStackedBackgroundDrawable(resources.getDrawable(R.color.black_overlay))
        }


        // Get the image
        val ivPictureView = findViewById<TouchImageView>(R.id.ivPictureView)

        val extras = intent.extras
        if (extras != null) {
            val picturePath = extras.getString("pictureURI")
            if (picturePath != null) {
                // thisPicture stays null when the extra is missing, which turns sharing and the
                // cache cleanup in onDestroy into no-ops. A path that exists as given (the note
                // editor's temp picture) is kept; a stored path is mapped to the media folder.
                thisPicture = File(picturePath).takeIf { it.exists() } ?: File(FileUtils.getCurrentMediaFilePath(picturePath))
                Picasso.get()
                        .load(thisPicture!!)
                        .fit().centerInside()
                        .into(ivPictureView)
            } else {
                Toast.makeText(this, R.string.wNoImageFound, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, R.string.wNoImageFound, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_view_picture, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_share -> {shareImage(); true}
            android.R.id.home -> {finish(); true}

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun shareImage() {
        // Below API 23 permissions are granted at install time, and from API 33 the storage
        // permission is never granted (the app's own cache needs none), so there is no check.
        if (Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..Build.VERSION_CODES.S_V2)
            shareImageWithPermission()
        else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            shareImageWithPermission()
        } else {
            // Explain to the user why we need this permission, if previously denied
            // WRITE_EXTERNAL_STORAGE is needed to temporary copy the image into cache
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Toast.makeText(this, R.string.toastPermissionNeededToMovePicture, Toast.LENGTH_SHORT).show()

            // Request the permission
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION)
        }
    }

    private fun shareImageWithPermission() {
        thisPicture?.let {
            // Copy the file to cache (the note editor's temp picture is there already); a copy
            // left by an earlier share is overwritten
            val tempFile = File(externalCacheDir, it.name)
            if (tempFile != it) it.copyTo(tempFile, overwrite = true)

            // Share the file through the app's FileProvider, with read access for the receiver
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.setType("image/jpg")
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName + ".fileprovider", tempFile))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.titleShareWith)))
        }
    }

    override fun onDestroy() {
        // Delete the file that was temporarily copied to cache for sharing
        if (thisPicture != null) {
            // This must build the same path as shareImageWithPermission, from externalCacheDir
            // plus the picture's name. The note editor's own temp picture is not a copy and stays.
            val tempFile = File(externalCacheDir, thisPicture!!.name)
            if(tempFile.exists() && tempFile != thisPicture) {
                tempFile.delete()
            }
        }

        super.onDestroy()
    }

    /**
     * Handles the response to the storage permission request
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_STORAGE_PERMISSION -> {
                // grantResults is empty when the request was interrupted, and that case is treated
                // as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted: share the image
                    shareImageWithPermission()
                } else {
                    // no permission granted: show toast explaining file cannot be shared
                    Toast.makeText(this, R.string.toastPermissionDeniedNoPictureShare, Toast.LENGTH_LONG).show()
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        }
    }



    companion object {
        /**
         * The value only needs to be distinct among this activity's permission requests.
         */
        private const val REQUEST_STORAGE_PERMISSION = 350
    }
}
