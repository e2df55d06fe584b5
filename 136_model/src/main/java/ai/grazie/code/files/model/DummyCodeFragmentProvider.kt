/*
 * Reads the document's full text through the DocumentProvider and slices out the requested range.
 */
package ai.grazie.code.files.model

import ai.grazie.code.files.model.DocumentProvider.DocumentRange

class DummyCodeFragmentProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>
) : CodeFragmentProvider<Document> {
    override suspend fun textFragment(document: Document, range: DocumentRange): String {
        val text = documentProvider.text(document)
        // Both positions become offsets into that text; the end offset is exclusive, so equal
        // offsets yield an empty string.
        return text.subSequence(range.start.toOffset(text), range.end.toOffset(text)).toString()
    }
}
