/*
 * Carries the idea id, chosen label id and previous value id.
 */
package com.mimevia.tools.ideagrowr.ideas.events

class PerspectiveLabelSelected(
    val ideaId: Long,
    val labelId: Long,
    val previousValueId: Long
)
