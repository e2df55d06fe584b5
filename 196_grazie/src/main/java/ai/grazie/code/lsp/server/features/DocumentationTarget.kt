/*
 * Pairs the target id passed to generation with the range where the documentation is inserted.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Range

data class DocumentationTarget(val id: String, val rangeToInsertDoc: Range)
