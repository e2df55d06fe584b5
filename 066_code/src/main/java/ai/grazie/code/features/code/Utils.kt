/*
 * Splits a document's text around a range into the text before it, the range's own text and the
 * text after it.
 */
package ai.grazie.code.features.code

import ai.grazie.code.files.model.Documents
import ai.grazie.text.TextRange
import ai.grazie.code.files.model.DocumentProvider

internal suspend fun <Path, Document> splitDocument(
    documentProvider: DocumentProvider<Path, Document>,
    path: Path,
    range: TextRange
): DocumentParts? {
    val documentText = Documents.textByPath(documentProvider, path)
    // A path with no text gives null before any split.
    return doSplitDocumentText(documentText ?: return null, range)
}

internal fun doSplitDocumentText(text: String, range: TextRange): DocumentParts {
    val prefix = text.substring(0, range.start)
    val completableText = text.substring(range)
    // The range end is inclusive, so the postfix starts one past it: for "abcdef" with range 2..3
    // the prefix is "ab" and the postfix is "ef".
    val postfix = text.substring(startIndex = range.endInclusive + 1)
    return DocumentParts(prefix, completableText, postfix)
}

internal fun String.substring(range: TextRange): String = range.substring(this)
