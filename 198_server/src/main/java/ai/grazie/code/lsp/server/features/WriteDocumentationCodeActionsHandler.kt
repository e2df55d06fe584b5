/*
 * Offers a single code action, which runs the "jetbrains.ai.documentCode" command, when the
 * requested range lies on the name of a declaration that has no documentation. codeActions reads
 * the file, parses it with the language's syntax handler and finds the leaf at the range start. It
 * then hands that leaf to createDocumentationActions, which applies the remaining checks. Any
 * failed lookup or check yields an empty list rather than an error.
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

class WriteDocumentationCodeActionsHandler : CodeActionsHandler {

    override fun capabilities(): List<String> {
        return listOf(CodeActionKind.RefactorRewrite)
    }

    override fun codeActions(
        params: CodeActionParams,
        languageService: LanguageService
    ): List<CodeAction> {
        // A language with no syntax handler gets no actions.
        val syntaxHandler = languageService.getSyntaxHandler() ?: return emptyList()
        val fileUri = params.getTextDocument().getUri()
        val filePath = CodeEngineTextDocumentService.resolveAsURItoPath(fileUri)
        // codeActions is not a suspend function, so runBlocking holds this thread until the read
        // finishes.
        val fileContents = runBlocking { filePath.readFileContents() }
        val root = syntaxHandler.parse(fileContents)
        val range = params.getRange().toCETextRange(fileContents)

        // Only the range start picks the leaf. For example, a selection from 10 to 25 looks up the
        // leaf at offset 10.
        val offset = range.start
        val selectedLeaf = root.findLeaf(offset) ?: return emptyList()

        return createDocumentationActions(syntaxHandler, selectedLeaf, range)
    }

    private fun createDocumentationActions(
        syntaxHandler: SyntaxHandler,
        selectedLeaf: SyntaxNode,
        target: TextRange
    ): List<CodeAction> {
        // Only the first declaration found in the range is considered.
        val declaration = syntaxHandler.findDeclarationsInRange(selectedLeaf, target).firstOrNull()
            ?: return emptyList()

        val declarationName = syntaxHandler.getIdentifierNode(declaration)
            ?: return emptyList()

        val hasDocumentation = syntaxHandler.findDocumentationNodes(declaration).any()

        // The whole target range must lie inside the identifier node, so a selection that reaches
        // past the name gets no action.
        return if (!hasDocumentation && declarationName.containsRange(target)) {
            val action = CodeActionExtended("AI Assistant: Generate documentation for '${declarationName.text}'")
            action.setCommand(Command("Generate documentation", "jetbrains.ai.documentCode"))
            action.setKind(CodeActionKind.RefactorRewrite)
            action.setTags(listOf(CodeActionTag.LLMGenerated.id))
            listOf(action)
        } else {
            emptyList()
        }
    }
}
