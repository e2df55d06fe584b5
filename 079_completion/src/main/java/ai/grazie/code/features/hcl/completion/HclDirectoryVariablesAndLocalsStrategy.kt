/*
 * Supplies HCL completion context built from variable and locals declarations found in related
 * files. The class builds one ContextCollectionPipeline that pairs
 * HclDirectoryVariablesAndLocalsPaths, which chooses the files, with
 * HclVariablesAndLocalsExtractor, which reads declarations from them. The pipeline has no
 * post-processors and uses a single allContextPicker. Each emitContexts call runs that pipeline
 * for the given path and offset and forwards the results into the caller's flow.
 */
package ai.grazie.code.features.hcl.completion

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.hcl.completion.providers.HclVariablesProvider
import ai.grazie.code.features.hcl.completion.providers.RegexHclVariablesProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Unless a variablesProvider is passed in, a RegexHclVariablesProvider is created from the same
 * documentProvider that the extractor receives, so both read documents through one provider.
 */
class HclDirectoryVariablesAndLocalsStrategy<Path: Any, Document: Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    variablesProvider: HclVariablesProvider<Path> = RegexHclVariablesProvider(documentProvider),
) : LegacyContextCollectionStrategy<Path> {
    override val name: String = "DirectoryVariablesAndLocals"

    override val description: String = "'variable' and 'locals' declaration in the parent directory"

    /**
     * Built once per strategy instance and reused by every emitContexts call.
     */
    private val pipeline = ContextCollectionPipeline<Path>(
        pathContextCollector = PathContextCollector(
            pathCollect = HclDirectoryVariablesAndLocalsPaths(
                languageProvider = languageProvider,
                fileSystemProviderSelect = fileSystemProviderSelect,
                textSearchProviderPlain = textSearchProviderPlain,
            ),
            contextExtract = HclVariablesAndLocalsExtractor(
                documentProvider = documentProvider,
                variablesProvider = variablesProvider,
            ),
        ),
        postProcessors = emptyList(),
        contextPickers = listOf(allContextPicker()),
    )

    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int,
    ) {
        // Passes Int.MAX_VALUE and a 300 ms duration to collectContext, then emits each collected
        // context to this collector in order.
        pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.toDuration(DurationUnit.MILLISECONDS))
            .asFlow()
            .collect(this)
    }
}
