package com.mimevia.tools.ideagrowr.importexport.events

import java.io.File

/**
 * Carries the zip file downloaded from the server, to be imported.
 */
class ImportIdeasFromDownloadedFileEvent(
    val file: File
)
