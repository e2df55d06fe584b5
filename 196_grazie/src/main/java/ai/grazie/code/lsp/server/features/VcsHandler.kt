package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

/**
 * Version control requests, e.g. "vcs/generateCommitMessage"; the answers stream on "vcs/messageChunk".
 */
@JsonSegment("vcs")
interface VcsHandler {
    @JsonRequest("generateCommitMessage")
    fun generateCommitMessage(params: GenerateCommitMessageParams): CompletableFuture<BaseStreamingResponse>
}

/**
 * The file URIs of the roots of the git repositories whose changes the message describes.
 */
data class GenerateCommitMessageParams(val modifiedGitRepos: List<String>)
