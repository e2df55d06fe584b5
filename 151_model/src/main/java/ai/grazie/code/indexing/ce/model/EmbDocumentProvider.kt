/*
 * Loads a path's characters or document, either of which may be null, and reads a document's
 * non-null text.
 */
package ai.grazie.code.indexing.ce.model

interface EmbDocumentProvider<Path : Any, Document : Any> {
  suspend fun charsByPath(path: Path): CharSequence?
  suspend fun document(path: Path): Document?
  suspend fun text(document: Document): CharSequence
}
