/*
 * Offers one refactor code action that starts documentation generation for a declaration. The file
 * is read by path, parsed with the language's syntax handler, and the LSP range is converted to a
 * text range whose start leaf leads to the first declaration in range and its identifier. A
 * missing syntax handler, leaf, declaration or identifier yields an empty list.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.LanguageService
import ai.grazie.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command

internal class WriteDocumentationCodeActionsHandler : CodeActionsHandler {
    override fun capabilities(): List<String> {
        // CodeActionKind.Refactor is "refactor", so this yields "refactor.rewrite", which must
        // match the kind set on the action below.
        return listOf(CodeActionKind.Refactor + ".rewrite")
    }

    override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> {
        val syntaxHandler = languageService.syntaxHandler ?: return emptyList()
        val uri = params.textDocument.uri
        val filePath = CodeEngineTextDocumentService.resolveAsURItoPath(uri)
        // runBlocking holds the calling thread until the file read finishes.
        val fileContents = runBlocking { readFileContents(filePath) }

        val rootNode = syntaxHandler.parse(fileContents)
        val range = params.range.toCETextRange(fileContents)
        val startLeaf = rootNode.findLeaf(range.start) ?: return emptyList()
        val identifierNode = tryFindValidIdentifierNode(startLeaf, range, syntaxHandler) ?: return emptyList()

        // The action appears only when containsRange accepts the range, so a selection reaching
        // past the identifier gets nothing.
        return if (identifierNode.containsRange(range)) {
            val action = CodeAction("AI Assistant: Generate documentation for '${identifierNode.text}'")
            // The action carries a command and no edit; the client runs it.
            action.command = Command("Generate documentation", "jetbrains.ai.documentCode")
            action.kind = CodeActionKind.Refactor + ".rewrite"

            listOf(action)
        } else {
            emptyList()
        }
    }

    private fun tryFindValidIdentifierNode(node: SyntaxNode, range: TextRange, syntaxHandler: SyntaxHandler): SyntaxNode? {
        // Only the first declaration found in the range is considered.
        val declarationNode = syntaxHandler.findDeclarationsInRange(node, range).firstOrNull() ?: return null
        val identifierNode = syntaxHandler.getIdentifierNode(declarationNode) ?: return null
        return identifierNode
    }
}
