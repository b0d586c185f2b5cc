/*
 * Holds one note's stored fields for a note list, plus idea id and name pairs, empty by default.
 */
package com.mimevia.tools.ideagrowr.notes

class NoteListItem(
        var id: Long,
        var ideaId: Long,
        var text: String,
        var renderedText: String,
        var dateChanged: Long,
        var dateCreated: Long,
        var highlight: String,
        var type: String,
        var audioFilename: String,
        var pictureFilename: String,
        val ideaNamesWithoutSpaces: List<Pair<Long, String>> = emptyList()
)
