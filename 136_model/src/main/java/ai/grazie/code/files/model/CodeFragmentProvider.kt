/*
 * Declares a suspending lookup that returns the text lying within a DocumentRange of a document.
 */
package ai.grazie.code.files.model

import ai.grazie.code.files.model.DocumentProvider.DocumentRange

@Suppress("TypeParameterNaming")
interface CodeFragmentProvider<Document> {
    suspend fun textFragment(document: Document, range: DocumentRange): String
}
