/*
 * Builds a strategy that gathers the `variable` and `locals` blocks of sibling HCL files. A path
 * collector finds candidate files by plain text search of the parent directory for each keyword.
 * An extractor reads every candidate's blocks through an HclVariablesProvider and joins them into
 * one context. The factory wires both into a PathContextCollector inside a strategy that the
 * delegate builds lazily, with no scorers and every context picked. The defaults are the
 * regex-based provider and a 300 ms soft timeout, and the delegate's preScoreLimit default is
 * kept.
 */
package ai.grazie.code.features.hcl.completion

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.hcl.completion.providers.HclVariablesProvider
import ai.grazie.code.features.hcl.completion.providers.RegexHclVariablesProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

/** The other HCL files of the file's directory that hold `locals` or `variable`, each once. */
class HclDirectoryVariablesAndLocalsPaths<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // A file with no parent directory yields an empty flow.
        val directory = fileSystemProviderSelect.parent(path) ?: return@flow
        // Seeding with the current file keeps it out of the results. Because "locals" is searched
        // first, a file containing both keywords is emitted during the "locals" pass only.
        val seen = mutableSetOf(path)
        // The search is plain text, so a keyword anywhere in a file, even inside a longer word,
        // makes the file a candidate. The extractor later yields nothing for files without real
        // blocks.
        listOf("locals", "variable").forEach { keyword ->
            textSearchProviderPlain.searchIn(directory, keyword, false).collect { match ->
                val file = match.filePath
                // The path is recorded before the language check, so each file is checked at most
                // once, and a non-HCL file is skipped on every later match too.
                if (seen.add(file) && languageProvider.language(file) == Language.HCL) emit(ContextPath(file, "DirectoryVariablesAndLocals"))
            }
        }
    }
}

/** The `variable` and `locals` declarations of a file, as one context; none for a file without them. */
class HclVariablesAndLocalsExtractor<Path>(private val variablesProvider: HclVariablesProvider<Path>) : ContextExtractor<Path> {
    /**
     * Only contextPath.path is read; the current file's path and offset play no part.
     */
    override fun extract(contextPath: ContextPath<Path>, path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
        // All blocks of the file are gathered before anything is emitted.
        val declarations = variablesProvider.variablesAndLocals(contextPath.path).toList()
        // A candidate whose keyword hit was not a real block produces no context at all.
        if (declarations.isNotEmpty()) {
            // Blocks are joined with a blank line between them. For example, a `locals { a = 1 }`
            // block and a `variable "x" {}` block become one text separated by "\n\n", and the
            // path's origin is kept.
            emit(CollectedContext(contextPath.path, declarations.joinToString("\n\n"), contextPath.origin, ContextType.Declarations))
        }
    }
}

/** The `variable` and `locals` declarations of the other HCL files in the file's directory. */
fun <Path> legacyHclDirectoryVariablesAndLocalsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    variablesProvider: HclVariablesProvider<Path> = RegexHclVariablesProvider(documentProvider),
    softTimeout: Duration = 300.milliseconds,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "DirectoryVariablesAndLocals",
    "'variable' and 'locals' declaration in the parent directory",
    {
        // This lambda runs once, on the delegate's first use.
        ContextCollectionStrategy(
            PathContextCollector(
                HclDirectoryVariablesAndLocalsPaths(languageProvider, fileSystemProviderSelect, textSearchProviderPlain),
                HclVariablesAndLocalsExtractor(variablesProvider),
            ),
            scorers = emptyList(),
            pickers = listOf(allContextPicker()),
            workspaceProvider, documentProvider, ContextCollectionStrategy.Configuration(),
        )
    },
    softTimeout = softTimeout,
)
