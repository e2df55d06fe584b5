/*
 * Builds the parameters for a one-line AI completion request in HCL files. prepareParameters reads
 * the document, splits its text at the caret into prefix and suffix, and finds the workspace root.
 * It then gathers context snippets from other files with the strategy chosen at construction, and
 * encodes everything with the text encoder into Jet task parameters. The constructor's
 * contextCollectionTimeout caps how long gathering may run, and each context file is labelled by
 * its path relative to the workspace root. collectContexts is open, so a subclass can supply a
 * different context source.
 */
package ai.grazie.code.features.hcl.completion

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.AiOneLineCompletionTaskFeature
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.prepareOneLineCompleteJetParams
import ai.grazie.code.features.common.completion.splitIntoPrefixAndSuffix
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.common.completion.strategies.DirectoryStrategy
import ai.grazie.code.features.common.completion.strategies.FullLineRagContextStrategy
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.strategies.PathDistanceStrategy
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.features.common.completion.strategies.RecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.strategies.TFIDFStrategy
import ai.grazie.code.features.hcl.completion.providers.HclVariablesProvider
import ai.grazie.code.features.hcl.completion.providers.RegexHclVariablesProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transform

/**
 * variablesProvider defaults to a regex-based reader over the same documentProvider.
 * contextCollectionTimeout, 500 ms by default, bounds context gathering in prepareParameters and
 * is also passed on to some strategies.
 */
open class HclAiCompletionFeature<Path, Ast, Document>(
    internal val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    internal val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    internal val languageProvider: LanguageProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,

    private val variablesProvider: HclVariablesProvider<Path> = RegexHclVariablesProvider(documentProvider),

    private val encoder: TextEncoder,

    private val contextCollectionStrategy: ContextCollectionStrategy,
    private val contextCollectionTimeout: Duration = 500.milliseconds
) : AiOneLineCompletionTaskFeature<Path, CodeOneLineCompleteTask.Jet.Params> {

    /**
     * Picks the context source used by collectContexts. For DirectoryVariablesAndLocals, the
     * constant's name also becomes the label of each collected context.
     */
    enum class ContextCollectionStrategy {
        File,
        Directory,
        PathDistance,
        DirectoryVariablesAndLocals,
        IntersectionOverUnion,
        TFIDF,
        RecentFilesSnippets,
        FullLineRag;

        /**
         * Directory and PathDistance return the same text, built by DirectoryStrategy.description
         * with "Terraform".
         */
        val description: String get() = when (this) {
            File -> "Current file"
            Directory -> DirectoryStrategy.description("Terraform")
            PathDistance -> DirectoryStrategy.description("Terraform")
            DirectoryVariablesAndLocals -> "'variable' and 'locals' declaration in the parent directory"
            IntersectionOverUnion -> "top-10 files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"
            TFIDF -> "top-5 files by TF-IDF metric among 20 nearest files"
            RecentFilesSnippets -> "Best snippets from recent files by fixed window IoU metric"
            FullLineRag -> "Best chunks from recent and nearby files by fixed window IoU metric"
        }
    }

    /**
     * Only the file's language decides this; the offset is ignored.
     */
    override suspend fun applicableForOneLineCompletion(path: Path, offset: Int): Boolean {
        return languageProvider.language(path) == Language.HCL
    }

    /**
     * Every request gets the same HCL default Jet tag, whatever the path or offset.
     */
    override suspend fun taskID(path: Path, offset: Int): TaskID =
        CodeOneLineCompleteTask.name.tag(CodeOneLineCompleteTask.Jet.HCL.Default.tag)

    /**
     * Returns null when the path has no document or no workspace root, so no request is built. The
     * document is looked up first, so a missing document ends the call before the workspace
     * lookup.
     */
    override suspend fun prepareParameters(path: Path, offset: Int): CodeOneLineCompleteTask.Jet.Params? {
        val document = documentProvider.document(path) ?: return null
        val (prefix, suffix) = splitIntoPrefixAndSuffix(documentProvider.text(document).toString(), offset)

        val workspaceRoot = workspaceProvider.findWorkspaceRoot(path) ?: return null

        // Context gathering is cut off by takeUntilTimeout after contextCollectionTimeout, so the
        // request may carry fewer contexts than the strategy could find.
        val contexts = collectContexts(path, offset).takeUntilTimeout(contextCollectionTimeout)

        // contextFunction turns each context path into a path relative to the workspace root found
        // above.
        return prepareOneLineCompleteJetParams(encoder, prefix, suffix, path, contexts, contextFunction = { contextPath ->
            fileSystemProviderSelect.relativePath(workspaceRoot, contextPath)
        })
    }

    /**
     * The File strategy adds no outside context, so the request carries only the current file's
     * prefix and suffix.
     */
    open suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        return when (contextCollectionStrategy) {
            ContextCollectionStrategy.File -> emptyFlow()
            ContextCollectionStrategy.Directory -> {
                DirectoryStrategy(listOf(Language.HCL), fileSystemProviderSelect, fileSystemProviderRead, documentProvider, languageProvider)
                    .collectContexts(path, offset)
            }
            ContextCollectionStrategy.PathDistance -> {
                PathDistanceStrategy(listOf(Language.HCL), fileSystemProviderSelect, workspaceProvider, documentProvider, languageProvider)
                    .collectContexts(path, offset)
            }
            ContextCollectionStrategy.DirectoryVariablesAndLocals -> collectVariablesAndLocalsContext(path)
            // IoU and TF-IDF get the timeout minus 100 ms, floored at zero: the default 500 ms
            // gives them 400 ms, and a 60 ms timeout gives them 0.
            ContextCollectionStrategy.IntersectionOverUnion -> IntersectionOverUnionStrategy(listOf(Language.HCL), fileSystemProviderSelect, documentProvider, languageProvider, workspaceProvider, (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO))
                .collectContexts(path, offset)
            ContextCollectionStrategy.TFIDF -> TFIDFStrategy(listOf(Language.HCL), fileSystemProviderSelect, documentProvider, languageProvider, workspaceProvider, (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO))
                .collectContexts(path, offset)
            ContextCollectionStrategy.RecentFilesSnippets -> RecentFilesSnippetsStrategy(listOf(Language.HCL), documentProvider, languageProvider, editorActivityProvider).collectContexts(path, offset)
            // FullLineRag gets the full timeout and default RAGSettings, and also uses the
            // encoder.
            ContextCollectionStrategy.FullLineRag -> FullLineRagContextStrategy(listOf(Language.HCL), documentProvider, languageProvider, fileSystemProviderSelect, workspaceProvider, editorActivityProvider, encoder, contextCollectionTimeout, RAGSettings()).collectContexts(path, offset)
        }
    }

    /**
     * Gathers variable and locals text from sibling files in the same directory. With no parent
     * directory, the flow is empty.
     */
    private suspend fun collectVariablesAndLocalsContext(fileAddress: Path): Flow<CollectedContext<Path>> {
        val parentDirectoryAddress = fileSystemProviderSelect.parent(fileAddress) ?: return emptyFlow()
        // The two searches find files in the parent directory whose text contains "locals" or
        // "variable".
        val localsFiles = textSearchProviderPlain.searchIn(parentDirectoryAddress, "locals", false)
        val variablesFiles = textSearchProviderPlain.searchIn(parentDirectoryAddress, "variable", false)

        // distinctPaths lets a file that matches both words pass only once. The current file and
        // non-HCL files are then dropped. A file whose extracted declarations turn out empty maps
        // to null and is skipped.
        return with(TextSearchProvider) { merge(localsFiles, variablesFiles).distinctPaths() }
            .filterTerraformFilesNotEqualTo(fileAddress)
            .mapNotNull { file -> variablesProvider.variablesAndLocals(file).toCollectedContext(file) }
    }

    /**
     * Collects the whole flow first. An empty result gives null rather than an empty context, and
     * the label is the strategy's enum name.
     */
    private suspend fun Flow<String>.toCollectedContext(path: Path): CollectedContext<Path>? =
        toList().takeIf { it.isNotEmpty() }?.let { CollectedContext(path, it, contextCollectionStrategy.name) }

    /**
     * Keeps only files other than the given path whose language provider reports HCL.
     */
    private fun Flow<Path>.filterTerraformFilesNotEqualTo(path: Path): Flow<Path> = transform { file ->
        if (file != path && languageProvider.language(file) == Language.HCL) emit(file)
    }

}
