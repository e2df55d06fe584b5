/*
 * Rewrites a selected region and streams the result to the client. It reads the document's
 * characters through LSPDocumentProvider, converts the LSP selection into a text range against
 * those characters, and asks the feature to generate from the instructions, file and range.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

/**
 * The generated output goes through trimStartingIndent before stringStreamToClient sends it under
 * the request id and streamingMethod.
 */
internal suspend fun CodeEngineCodeService.rewriteStreamingBlock(
    codeRewriteFeature: CodeRewriteFeature<File, File>,
    params: CodeRewriteParams,
    targetFile: File,
    uuidAsString: String
) = params.instructions.let { instructions ->
    params.selectedRange.let { selectedRange ->
        LSPDocumentProvider.charsByPath(targetFile).let { docChars ->
            selectedRange.toCETextRange(docChars).let { selectedTextRange ->
                codeRewriteFeature.generate(
                    instructions,
                    targetFile,
                    selectedTextRange
                ).trimStartingIndent().stringStreamToClient(uuidAsString, streamingMethod, client, false)
            }
        }
    }
}
