/*
 * Summarizes one path with a language model by asking the file system for its type and sending
 * files to the file summarizer and directories to the folder summarizer. Both summarizers share
 * one prompt executor and read-only file system.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.llm.SummarizeFileFeature
import ai.grazie.code.features.reposum.llm.SummarizeFolderFeature
import ai.grazie.code.features.reposum.model.Summary
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider

class RepoSum<Path>(executor: PromptExecutor, val fs: FileSystemProvider.ReadOnly<Path>) : AiCodeFeature {
    private val file = SummarizeFileFeature(executor, fs)
    /**
     * Must stay below file, since property initializers run in order and the folder summarizer is
     * built from the file summarizer.
     */
    private val folder = SummarizeFolderFeature(executor, file, fs)

    suspend fun summarize(path: Path, request: String? = null): Summary {
        return when (fs.metadata(path)?.type) {
            FileMetadata.FileType.File -> file.summarize(path, request)
            FileMetadata.FileType.Directory -> folder.summarize(path, request)
            // When no metadata is returned, error throws IllegalStateException instead of choosing
            // a summarizer.
            null -> error("Cannot determine type of path: $path")
        }
    }
}
