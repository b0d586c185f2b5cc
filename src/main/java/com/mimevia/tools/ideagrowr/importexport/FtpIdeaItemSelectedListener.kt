package com.mimevia.tools.ideagrowr.importexport

import android.view.View
import android.widget.AdapterView

/**
 * Keeps the activity's uploadSelectedIdeaId on the idea chosen in the FTP upload dropdown;
 * ideaIds is in the order of the dropdown's items.
 */
class FtpIdeaItemSelectedListener(private val activity: ImportExportActivity, private val ideaIds: List<Long>) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.uploadSelectedIdeaId = ideaIds.getOrElse(position) { -1L }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        activity.uploadSelectedIdeaId = -1L
    }
}
