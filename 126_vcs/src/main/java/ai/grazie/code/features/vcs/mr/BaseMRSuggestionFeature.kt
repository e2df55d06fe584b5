/*
 * Base for features that turn a reviewer's comment into a follow-up merge request. `perform`
 * creates a new branch off the reviewed one and resolves the file path inside that new branch. It
 * then reads the commented fragment, lets the subclass edit the branch, and opens a merge request
 * back into the original branch. Steps must run in this order, since the path and document depend
 * on the new branch.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.code.vcs.model.GitBranch
import ai.grazie.code.files.model.DocumentProvider
import kotlin.random.Random
import kotlin.random.nextUInt

public abstract class BaseMRSuggestionFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val mergeRequestHelper: VcsMergeRequestHelper<Path>,
    private val random: Random,
) : AiCodeFeature {
    public abstract suspend fun modifySuggestedBranch(
        filePath: Path,
        document: Document,
        codeFragment: String,
        userRequest: String,
    )

    public suspend fun perform(
        branch: GitBranch,
        filePath: Path,
        codeRangeWithRequest: DocumentProvider.DocumentRange,
        userRequest: String,
        reviewerName: String,
    ) {
        // The name embeds the branch through string interpolation, not through `branchName`; the
        // random unsigned suffix makes name clashes unlikely.
        val newBranchName =
            "$branch-automated-fix-${random.nextUInt()}"

        val newBranch = mergeRequestHelper.createBranch(branch, newBranchName)
        val newPath = mergeRequestHelper.calculatePathRelativeToNewBranch(newBranch, filePath)

        // If the document can't be found, the method returns quietly; the branch already created
        // stays and no merge request is opened.
        val document = documentProvider.document(newPath) ?: return
        val codeFragment = documentProvider.textFragment(document, codeRangeWithRequest)

        // Subclass edits must be finished here, because the merge request is opened right after.
        modifySuggestedBranch(newPath, document, codeFragment, userRequest)

        mergeRequestHelper.makeMergeRequest(
            fromBranch = newBranch,
            targetBranch = branch,
            title = "Apply suggestion from Merge Request review (${branch.branchName})",
            description = """
                In the MR review (branch `${branch.branchName}`) reviewer @$reviewerName commented the following code:
                ```
                $codeFragment
                ```

                The comment / suggestion from the reviewer was:
                ```
                $userRequest
                ```

                This MR is supposed to automatically implement the suggestion made by @$reviewerName. Feel free to close this MR if you don't feel it's necessary.
            """.trimIndent(),
        )
    }
}
