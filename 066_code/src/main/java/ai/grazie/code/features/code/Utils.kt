package ai.grazie.code.features.code

import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.files.model.substring
import ai.koog.rag.base.files.DocumentProvider

internal suspend fun <Path, Document> DocumentProvider<Path, Document>.splitDocument(
    path: Path,
    range: TextRange
): DocumentParts? {
    val documentText = Documents.textByPath(this, path)
    return doSplitDocumentText(documentText ?: return null, range)
}

internal fun doSplitDocumentText(text: String, range: TextRange): DocumentParts {
    val prefix = text.substring(0, range.start)
    val completableText = text.substring(range)
    // Prefix ends before range.start and postfix starts after range.endInclusive; with start 2 and
    // endInclusive 3 on "abcdef" they are "ab" and "ef".
    val postfix = text.substring(startIndex = range.endInclusive + 1)
    return DocumentParts(prefix, completableText, postfix)
}
