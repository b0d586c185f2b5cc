package com.mimevia.tools.ideagrowr.importexport.events

import com.mimevia.tools.ideagrowr.importexport.IdeasPresenterHTML

/**
 * Import progress (0 to 100) with the collection read so far; at 100 a null collection means
 * nothing could be read.
 */
class ImportUpdateStatusEvent(
    val progress: Int,
    val collection: IdeasPresenterHTML.CollectionForJson?
)
