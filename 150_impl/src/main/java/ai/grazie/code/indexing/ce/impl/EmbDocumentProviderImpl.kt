/*
 * Implements EmbDocumentProvider where every document is itself a Path. Each call is delegated to
 * an injected DocumentProvider, which defaults to JVMDocumentProvider.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.files.model.DocumentProvider
import java.nio.file.Path

class EmbDocumentProviderImpl(val documentProvider: DocumentProvider<Path, Path> = JVMDocumentProvider) :
    EmbDocumentProvider<Path, Path> {
    override suspend fun charsByPath(path: Path): CharSequence? {
        // Reading by path is left to Documents.charsByPath, which is given the same provider, and
        // its nullable result is returned unchanged.
        return Documents.charsByPath(documentProvider, path)
    }

    override suspend fun document(path: Path): Path? {
        return documentProvider.document(path)
    }

    override suspend fun text(document: Path): CharSequence {
        return documentProvider.text(document)
    }
}
