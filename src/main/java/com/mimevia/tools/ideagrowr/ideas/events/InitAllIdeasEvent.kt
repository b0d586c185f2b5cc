/*
 * Holds a mutable edit-mode flag; the no-argument constructor sets false.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class InitAllIdeasEvent(@JvmField var inPerspectiveEditMode: Boolean) {
    constructor() : this(false)
}
