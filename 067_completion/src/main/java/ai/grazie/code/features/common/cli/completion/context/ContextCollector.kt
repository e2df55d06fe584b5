package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.features.common.cli.completion.splitting.CodeEngineSplitPayloadJson
import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.toJsonStringBasic
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.PickerKey
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.common.completion.samples.AiCompletionFeatureContextJson
import ai.grazie.code.features.common.completion.samples.CODE_ENGINE_VERSION
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createParentDirectories
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.time.Duration
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Collects the contexts of the splits of a project with one [strategy] of a [language]. */
class ContextCollector(val language: Language, val strategy: LegacyContextCollectionStrategy<Path>) {
    /** Writes each split of [splitsFile] with its contexts as a line of [outputFile]. */
    fun collectContexts(
        projectRoot: Path,
        splitsFile: Path,
        outputFile: Path,
        sortContext: Boolean,
        contentLengthLimit: Int,
        filesNumberLimit: Int,
    ) {
        outputFile.toAbsolutePath().createParentDirectories().bufferedWriter().use { writer ->
            collectContexts(projectRoot, splitsFile, sortContext, contentLengthLimit, filesNumberLimit).forEach { writer.appendLine(it) }
        }
    }

    /** Each split of [splitsFile] with its contexts, as JSON, one split at a time as the sequence is read. */
    fun collectContexts(
        projectRoot: Path,
        splitsFile: Path,
        sortContext: Boolean,
        contentLengthLimit: Int,
        filesNumberLimit: Int,
    ): Sequence<String> = collectContextsSequence(splitsFile, projectRoot, filesNumberLimit, sortContext, contentLengthLimit)

    /** The contexts for the start of the split's middle, from at most [filesNumberLimit] files. */
    internal fun collectSplitContext(split: Split, filesNumberLimit: Int): List<CollectedContext<Path>> = runBlocking {
        val files = mutableSetOf<Path>()
        strategy.contexts(split.path, split.parts.prefix.length)
            .takeWhile { files.add(it.path); files.size <= filesNumberLimit }
            .toList()
    }
}

/** A split and the contexts collected for it in [duration]; [error] when collecting failed. */
class SplitAndContext(
    val split: Split,
    val context: List<CollectedContext<Path>>,
    val duration: Duration,
    val error: Boolean = false,
)

@Serializable
data class SplitAndContextJson(
    val path: String,
    val prefix: String,
    val middle: String,
    val suffix: String,
    val contexts: List<AiCompletionFeatureContextJson>,
    @SerialName("code-engine") val codeEngine: CodeEngineSplitPayloadJson,
    @SerialName("duration-ms") val durationMs: Long,
    val failed: Boolean = false,
)

/**
 * The split and its contexts as JSON, paths relative to [root]. The contexts are kept in order while their contents
 * together fit [contentLengthLimit]; a negative limit keeps all.
 */
fun SplitAndContext.toJsonString(root: Path, language: Language, contentLengthLimit: Int): String {
    var length = 0
    val contexts = context.takeWhile { contentLengthLimit < 0 || (length + it.content.length).also { sum -> length = sum } <= contentLengthLimit }
    return SplitAndContextJson(
        root.relativize(split.path).invariantSeparatorsPathString,
        split.parts.prefix,
        split.parts.middle,
        split.parts.suffix,
        contexts.map {
            AiCompletionFeatureContextJson(
                root.relativize(it.path).invariantSeparatorsPathString, it.content, language.name, it.origin + it.type.name, describePicker(it[PickerKey]),
            )
        },
        CodeEngineSplitPayloadJson(split.type, split.endType, language.name, CODE_ENGINE_VERSION, split.postprocessing),
        duration.inWholeMilliseconds,
        error,
    ).toJsonStringBasic()
}

/** How [picker] chose a context, e.g. "Descending among first 20 passed 0.001 by FileLinesIOU". */
private fun describePicker(picker: ContextPicker<*>?): String? = when (picker) {
    null -> null
    allContextPicker<Any?>() -> "All"
    is MetricFilteringSortingPicker<*> -> buildString {
        append(if (picker.postSortLimit == null) "Descending " else "Top-${picker.postSortLimit} ")
        picker.preSortLimit?.let { append("among first $it ") }
        picker.threshold?.let { append("passed $it ") }
        append("by ${picker.metricKey::class.simpleName?.removeSuffix("Key") ?: "UnknownMetric"}")
    }
    else -> picker::class.simpleName
}
