package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import ai.grazie.code.files.model.DocumentProvider.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import java.io.File

fun modifyFileContentForRange(textEdit: TextEdit, file: File): DocumentRange {
    val oldContent = file.readText()
    val content = oldContent.lines().toMutableList()

    // Pad the first and last lines so the edit range lies within them
    val firstLineIndex = textEdit.range.start.line
    // Pads until the line is strictly longer than start.character. For example, "ab" with
    // character 3 becomes "ab  " (length 4). A line index past the last line throws.
    while (content[firstLineIndex].length <= textEdit.range.start.character) {
        content[firstLineIndex] = content[firstLineIndex] + " "
    }

    val lastLineIndex = textEdit.range.end.line
    while (content[lastLineIndex].length <= textEdit.range.end.character) {
        content[lastLineIndex] = content[lastLineIndex] + " "
    }

    val joinedContent = content.joinToString("\n")
    // Writes only if padding was added. A CRLF file is also rewritten, because lines() splits on
    // \r\n and the join uses \n.
    if (oldContent != joinedContent) {
        file.writeText(joinedContent)
    }
    // Padding is only appended at line ends, so the edit's own positions stay valid.
    return textEdit.range.toTextRange()
}

private fun Range.toTextRange(): DocumentRange = DocumentRange(
    Position(
        line = this.start.line,
        character = this.start.character
    ),
    Position(
        line = this.end.line,
        character = this.end.character
    )
)
