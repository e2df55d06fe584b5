package ai.grazie.code.features.reposum.model

import kotlinx.serialization.Serializable

/** The [summary] of the file or folder at [path]. */
@Serializable
public sealed interface Summary {
    public val summary: String
    public val path: String
}

/** The summary of a file of [size] bytes. */
@Serializable
public data class FileSummary(override val summary: String, override val path: String, val size: Long) : Summary

/** The summary of a folder, made from the summaries of its [contents]. */
@Serializable
public data class FolderSummary(override val summary: String, override val path: String, val contents: List<Summary>) : Summary
