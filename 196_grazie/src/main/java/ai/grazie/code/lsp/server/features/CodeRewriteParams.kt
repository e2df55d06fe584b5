/*
 * Bundles a document URI, free-text instructions and the selected range for a rewrite.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Range

data class CodeRewriteParams(
    val uri: String,
    val instructions: String,
    val selectedRange: Range
)
