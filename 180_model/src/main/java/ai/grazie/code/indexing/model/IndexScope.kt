package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

/**
 * What an index holds; [value] names it in storage paths and requests.
 */
@Serializable
enum class IndexScope(val value: String) {
    CODE_BLOCKS("code-blocks"),
    CODE_BLOCKS_HYBRID("code-blocks-hybrid"),
    SYMBOL_NAMES("symbols"),
    FILENAMES("files"),
    REPO_SUMMARY("repo-summary"),
    COMMIT_MESSAGES_WITH_DIFF_FILES("commit-messages-with-diff-files"),
    COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS("commit-messages-with-diff-and-code-blocks"),
}

/** Scopes that also store the chunk text for lexical search. */
val IndexScope.isWithText: Boolean
    get() = this == IndexScope.CODE_BLOCKS_HYBRID

fun IndexScope.isCommitBasedFamily(): Boolean =
    this == IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES || this == IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS

/** The scope an alias names; the alias id is the scope value. */
fun toIndexScope(alias: IndexAlias): IndexScope =
    IndexScope.entries.firstOrNull { it.value == alias.id } ?: error("Unknown index alias: ${alias.id}")
