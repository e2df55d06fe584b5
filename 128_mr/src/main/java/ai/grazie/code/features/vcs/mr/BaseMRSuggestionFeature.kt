/*
 * Turns a reviewer's comment into a merge request: a new branch is created from the reviewed one,
 * the file is found on that branch, the commented code range is read, and a subclass changes the
 * branch. A merge request from the new branch back into the reviewed one is then opened.
 * Subclasses supply only modifySuggestedBranch, and perform runs the steps in this fixed order.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.code.vcs.model.GitBranch
import kotlin.random.Random
import kotlin.random.nextUInt

abstract class BaseMRSuggestionFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val mergeRequestHelper: VcsMergeRequestHelper<Path>,
    private val random: Random
) : AiCodeFeature {
    abstract suspend fun modifySuggestedBranch(
        filePath: Path,
        document: Document,
        codeFragment: String,
        userRequest: String,
    )

    suspend fun perform(
        branch: GitBranch,
        filePath: Path,
        codeRangeWithRequest: DocumentProvider.DocumentRange,
        userRequest: String,
        reviewerName: String
    ) {
        // The random unsigned suffix keeps repeated fixes from the same branch from reusing one
        // branch name.
        val newBranch = mergeRequestHelper.createBranch(
            branch, "${branch}-automated-fix-${random.nextUInt()}"
        )
        // filePath refers to the reviewed branch, so it is mapped onto the new branch before the
        // document is read from it.
        val newPath = mergeRequestHelper.calculatePathRelativeToNewBranch(newBranch,filePath)

        // If the document can't be opened, perform returns after the branch already exists, and no
        // merge request is made.
        val document = documentProvider.document(newPath) ?: return
        val codeFragment =
            documentProvider.textFragment(document, codeRangeWithRequest)

        modifySuggestedBranch(newPath, document, codeFragment, userRequest)

        val title = "Apply suggestion from Merge Request review (${branch.branchName})"
        val description = """
                In the MR review (branch `${branch.branchName}`) reviewer @$reviewerName commented the following code:
                ```
                $codeFragment
                ```

                The comment / suggestion from the reviewer was:
                ```
                $userRequest
                ```

                This MR is supposed to automatically implement the suggestion made by @$reviewerName. Feel free to close this MR if you don't feel it's necessary.
            """.trimIndent()

        // Runs only after modifySuggestedBranch returns, so the request is opened from the already
        // modified branch.
        mergeRequestHelper.makeMergeRequest(
            fromBranch = newBranch,
            intoBranch = branch,
            title = title,
            description = description
        )
    }

}
