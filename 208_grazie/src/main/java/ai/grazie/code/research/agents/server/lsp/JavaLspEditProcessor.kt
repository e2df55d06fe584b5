package ai.grazie.code.research.agents.server.lsp

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.io.File

/**
 * Edits of Eclipse JDT LS that arrive as the arguments of its `java.apply.workspaceEdit` command rather than as
 * the edit of a code action, and the lines that an extraction added, to format them.
 */
class JavaLspEditProcessor {
    /** Lines [start] to [end] of a text, zero-based and inclusive. */
    data class LineRange(val start: Int, val end: Int)

    /** The file edits of the workspace edit that [codeAction]'s command carries for [file]. */
    fun applyJavaWorkspaceEdit(file: File, codeAction: CodeAction): List<LspClient.FileEdit> {
        val gson = MessageJsonHandler(emptyMap()).gson
        val edit = codeAction.command.arguments.orEmpty()
            .map { gson.fromJson(gson.toJsonTree(it), WorkspaceEdit::class.java) }
            .firstOrNull { it.changes != null || it.documentChanges != null }
            ?: throw IllegalStateException("The action for $file carries no workspace edit")
        val changes = edit.changes.orEmpty().toList() +
            edit.documentChanges.orEmpty().mapNotNull { it.left }.map { it.textDocument.uri to it.edits }
        return changes.flatMap { (uri, edits) -> edits.map { it.toFileEdit(uri) } }
    }

    /** The lines of [newText] from the first to the last one that differs from [oldText]; null when none does. */
    fun findExtractedJavaFunctionRange(oldText: String, newText: String): LineRange? {
        val old = oldText.lines()
        val new = newText.lines()
        var prefix = 0
        while (prefix < old.size && prefix < new.size && old[prefix] == new[prefix]) prefix++
        var suffix = 0
        while (suffix < old.size - prefix && suffix < new.size - prefix && old[old.size - 1 - suffix] == new[new.size - 1 - suffix]) suffix++
        val end = new.size - 1 - suffix
        return if (end < prefix) null else LineRange(prefix, end)
    }

    /** The range covering the whole lines of [lines]. */
    fun createFormattingRange(lines: LineRange): Range = Range(Position(lines.start, 0), Position(lines.end + 1, 0))

    /** The formatting [edits] of [file] as file edits. */
    fun applyJavaFormattingEdits(file: File, edits: List<TextEdit>): List<LspClient.FileEdit> =
        edits.map { it.toFileEdit(file.toURI().toString()) }

    private fun TextEdit.toFileEdit(uri: String) =
        LspClient.FileEdit(uri, range.start.line, range.start.character, range.end.line, range.end.character, newText)
}
