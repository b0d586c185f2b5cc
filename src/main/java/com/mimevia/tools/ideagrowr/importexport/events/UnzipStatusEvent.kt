package com.mimevia.tools.ideagrowr.importexport.events

/**
 * True while unzipping or importing is busy, false when it is done.
 */
class UnzipStatusEvent(
    val unzipping: Boolean
)
