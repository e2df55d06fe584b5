package ai.grazie.code.prompt.utils

/**
 * A namespace for predefined collections of tool advices.
 *
 * This object serves as a grouping construct to organize related tool advices
 * into logical categories. It simplifies management and retrieval of tool advices
 * by providing a clear structure for these collections.
 *
 * Key features:
 * - Groups tool advices into meaningful collections.
 * - Facilitates reuse of predefined tool advices across different contexts.
 * - Simplifies maintenance and extension by encapsulating related advices.
 */
object DefaultToolAdvice {
    /**
     * A collection of predefined guidance for file system tools.
     *
     * This object contains guidance for tools that can interact with and retrieve information
     * from the file system.
     */
    val fileSystem = ToolAdvice(
        toolName = "File System Tools",
        description = "Tools for reading and navigating the file system",
        usage = "Use read-file and list-folder tools for repository navigation, prioritizing read-file-summary for faster processing",
        bestPractices = listOf(
            "Use read-file-summary when you don't need full file content",
            "Use list-folder to explore directory structure",
            "Always check if file exists before reading"
        )
    )

    /**
     * A collection of predefined guidance for search tools.
     *
     * This object contains guidance for tools that can search for content within repositories.
     */
    val search = ToolAdvice(
        toolName = "Search Tools",
        description = "Tools for searching in repository",
        usage = "Use semantic-search for content-based search and search-text-regex for exact matches",
        bestPractices = listOf(
            "Use semantic-search for finding relevant files",
            "Use search-text-regex with precise patterns",
            "Combine both tools for better results"
        )
    )

    /**
     * A collection of predefined guidance for structure tools.
     *
     * This object contains guidance for tools that can search and analyze the structure
     * of a repository.
     */
    val structure = ToolAdvice(
        toolName = "Structure Tools",
        description = "Tools for working with code structure",
        usage = "Use search-structure tools to identify relevant files and folders based on their names",
        bestPractices = listOf(
            "Use globs for pattern matching",
            "Start with broader patterns and narrow down",
            "Consider file extensions in patterns"
        )
    )
}
