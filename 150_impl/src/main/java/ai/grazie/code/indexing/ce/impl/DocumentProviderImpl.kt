/*
 * Wraps an EmbDocumentProvider keyed by Path so that it fits the DocumentProvider interface.
 * Document lookup and text extraction are passed straight through, with no conversion.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.files.model.DocumentProvider
import java.nio.file.Path

class DocumentProviderImpl<Document : Any>(val embDocumentProvider: EmbDocumentProvider<Path, Document>) : DocumentProvider<Path, Document> {
    override suspend fun document(path: Path): Document? {
        return embDocumentProvider.document(path)
    }

    override suspend fun text(document: Document): CharSequence {
        return embDocumentProvider.text(document)
    }
}
