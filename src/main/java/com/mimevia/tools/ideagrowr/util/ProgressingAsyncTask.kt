/*
 * Declares a single callback for objects that can report progress.
 */
package com.mimevia.tools.ideagrowr.util

interface ProgressingAsyncTask {
    fun doProgress()
}
