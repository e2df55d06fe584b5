package ai.grazie.code.files.model

/**
 * What a file system knows about a path: whether it is a file or a directory, whether it is hidden, and, for files,
 * whether the content is text.
 */
data class FileMetadata(
    val type: FileType,
    val hidden: Boolean,
    val content: FileContent = FileContent.Inapplicable,
) {
    constructor(fileType: FileType, isHidden: Boolean) : this(type = fileType, hidden = isHidden)

    enum class FileType { File, Directory }

    enum class FileContent { Text, Binary, Inapplicable }

    typealias FileContentType = FileContent
}
