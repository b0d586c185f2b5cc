package app.ideas

/**
 * Row of the ideas list (an idea or a perspective label heading) and entry of the note editor's
 * idea spinner. Dates are in milliseconds; highlight is "star" for a starred idea.
 */
class IdeaListItem(
    val ideaId: Long,
    val name: String,
    val dateCreated: Long,
    val dateChanged: Long,
    val description: String = "",
    val nrNotes: Int = 0,
    val highlight: String = "",
    val isLabel: Boolean = false,
    val perspectiveLabel: String = "",
    val secondaryLabel: String = "",
    val inPerspectiveEditMode: Boolean = false,
    val labelId: Long = -1
) {
    override fun toString(): String = name
}
