/*
 * Suspending two-step lookup: a path to a document, then that document to its text; either step
 * may return null.
 */
package ai.grazie.code.files.model

interface DocumentAPI<in Path, Document> {
    suspend fun document(path: Path): Document?

    suspend fun text(document: Document): CharSequence?
}
