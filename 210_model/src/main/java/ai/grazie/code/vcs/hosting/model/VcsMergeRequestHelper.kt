/*
 * Declares the merge-request operations a hosting backend must supply, generic over its own path
 * type: replying to comments, posting comments on a file range at a commit, branching off a base,
 * opening a merge request, and mapping a path onto a new branch.
 */
package ai.grazie.code.vcs.hosting.model

import ai.grazie.code.vcs.model.GitBranch
import ai.grazie.code.files.model.DocumentProvider

interface VcsMergeRequestHelper<RemotePath> {
    suspend fun replyToComment(commentId: String, branch: GitBranch, mergeRequestId: String, body: String)

    suspend fun writeFileComment(
        branch: GitBranch,
        mergeRequestId: String,
        commitId: String,
        path: RemotePath,
        startFrom: DocumentProvider.Position,
        until: DocumentProvider.Position,
        body: String
    )

    suspend fun createBranch(baseBranch: GitBranch, newBranchName: String): GitBranch

    suspend fun makeMergeRequest(
        sourceBranch: GitBranch,
        destinationBranch: GitBranch,
        title: String,
        description: String?
    )

    /**
     * Unlike the other members this is not suspending, so implementations cannot call suspend
     * functions here directly.
     */
    fun calculatePathRelativeToNewBranch(
        branch: GitBranch,
        path: RemotePath
    ): RemotePath
}
