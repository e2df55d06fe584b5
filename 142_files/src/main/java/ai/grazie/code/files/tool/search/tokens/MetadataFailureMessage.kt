/*
 * Builds the metadata failure message for a match's file, producing the string only when invoked.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.ContentSearchProvider.ContentMatch

internal class MetadataFailureMessage(private val document: ContentMatch) : () -> String {
    override fun invoke(): String = "Failed to get metadata for path: ${document.file}"
}
