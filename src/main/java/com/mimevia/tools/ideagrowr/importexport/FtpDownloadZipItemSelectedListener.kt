package com.mimevia.tools.ideagrowr.importexport

import android.view.View
import android.widget.AdapterView

/**
 * Listener of the FTP zips dropdown. The download reads the chosen zip straight from the
 * dropdown's selectedItem, so a selection needs no further action here.
 */
class FtpDownloadZipItemSelectedListener : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
