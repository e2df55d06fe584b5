/*
 * Legacy strategy that offers files from the current directory, filtered by the queried languages,
 * as whole-file contexts. It does no scoring and uses a picker that keeps everything. The pipeline
 * is built once per instance, and each emitContexts call runs it and then replays the resulting
 * list into the caller's flow.
 */
package ai.grazie.code.features.common.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.CurrentDirectoryFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

class DirectoryStrategy<Path, Document : Any>(
    queriedLanguages: Set<Language>?,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    documentProvider: DocumentProvider<Path, Document>,
) : LegacyContextCollectionStrategy<Path> {

    override val name = "Directory"
    /**
     * The set is interpolated directly, so a null queriedLanguages reads "null files from the
     * current directory".
     */
    override val description = "$queriedLanguages files from the current directory"

    private val pipeline = ContextCollectionPipeline(
        contextCollector = PathContextCollector(
            pathCollector = CurrentDirectoryFilesPathCollector(
                languages = queriedLanguages,
                languageProvider = languageProvider,
                fileSystemProvider = fileSystemProviderSelect,
            ),
            contextExtractor = FullFileExtractor(documentProvider),
        ),
        scorers = emptyList(),
        pickers = listOf(allContextPicker()),
    )

    /**
     * Int.MAX_VALUE removes the count cap, so only the 300 ms window limits how many directory
     * files are gathered. The whole list is built before the first emit, so downstream collectors
     * receive nothing until collection and picking finish.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pipeline.collectContext(
            path = path,
            offset = offset,
            preScoreLimit = Int.MAX_VALUE,
            preScoreTimeout = 300.milliseconds,
        ).asFlow().collect(this)
    }
}
