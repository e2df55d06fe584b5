package ai.grazie.code.features.code

/**
 * Represents the parts of a document relevant to code editing:
 * - [prefix]: The text before the selection.
 * - [selection]: The selected text within the document.
 * - [suffix]: The text after the selection.
 */
public data class DocumentParts(
    val prefix: String,
    val selection: String,
    val suffix: String,
)
