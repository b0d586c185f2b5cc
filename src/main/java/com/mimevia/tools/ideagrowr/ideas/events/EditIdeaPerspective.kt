/*
 * Carries label names, matching ids, selection, idea and previous value.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class EditIdeaPerspective(
    val labelNames: Array<String>,
    val labelIds: LongArray,
    val selectedLabelPosition: Int,
    val ideaId: Long,
    val previousValueId: Long,
)
