/*
 * Converts completion samples, and samples paired with their collected contexts, between internal
 * objects and JSON forms. File paths are stored relative to a given root with forward slashes, and
 * are resolved back against that root when read. Each outgoing payload is stamped with the
 * language name and CODE_ENGINE_VERSION. Contexts can be trimmed to a running content-length
 * budget. Each context also records a short text description of the picker that selected it, read
 * from its PickerKey entry.
 */
package ai.grazie.code.features.common.completion.samples

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.PickerKey
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.MetricKey
import ai.grazie.code.files.model.Language

import java.io.File
import java.nio.file.Path

import kotlin.io.path.invariantSeparatorsPathString

import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json

public fun AiCompletionFeatureSample.toJsonString(
    root: Path,
    language: Language,
): String = toJsonObject(root, language).toJsonString()

private fun AiCompletionFeatureSample.toJsonObject(
    root: Path,
    language: Language,
): AiCompletionFeatureSampleJson {
    // Path.relativize throws IllegalArgumentException when one path is absolute and the other
    // relative, so root and the sample path must be of the same kind.
    val path = root.relativize(path)
    return AiCompletionFeatureSampleJson(
        path.invariantSeparatorsPathString,
        parts.prefix,
        parts.middle,
        parts.suffix,
        CodeEngineSamplePayloadJson(
            offset = offset,
            type = type,
            language = language.name,
            codeEngineVersion = CODE_ENGINE_VERSION,
            postprocessing = postprocessing
        )
    )
}

private fun AiCompletionFeatureSampleJson.toJsonString(): String {
    // With explicitNulls disabled, null properties are left out of the output instead of being
    // written as null.
    val json = Json { explicitNulls = false }
    return json.encodeToString(json.serializersModule.serializer(), this)
}

public fun AiCompletionFeatureSampleJson.toInternalObject(
    root: Path
): AiCompletionFeatureSample {
    // This reverses the relativization done on output, so a stored relative path becomes a path
    // under root again.
    val path = root.resolve(path)
    return AiCompletionFeatureSample(
        path = path,
        offset = codeEngine.offset,
        type = codeEngine.type,
        postprocessing = codeEngine.postprocessing,
        parts = AiCompletionFeatureSamplePrefixMiddleSuffix(
            prefix, middle, suffix
        )
    )
}

public fun AiCompletionFeatureSampleAndContexts.toJsonObject(
    root: Path,
    language: Language,
    contentLengthLimit: Int,
    ): AiCompletionFeatureSampleAndContextsJson {
    val path = root.relativize(sample.path)
    return AiCompletionFeatureSampleAndContextsJson(
        path.invariantSeparatorsPathString,
        sample.parts.prefix,
        sample.parts.middle,
        sample.parts.suffix,
        contexts.toJsonObjects(root, language, contentLengthLimit),
        CodeEngineSampleAndContextsPayloadJson(
            offset = sample.offset,
            type = sample.type,
            language = language.name,
            codeEngineVersion = CODE_ENGINE_VERSION,
            collectingContextsDurationMs = collectingContextsDuration.inWholeMilliseconds,
            ambiguousOffset = ambiguousOffset,
            failed = failed,
        )
    )
}

private fun List<CollectedContext<File>>.toJsonObjects(
    root: Path,
    language: Language,
    contentLengthLimit: Int
): List<AiCompletionFeatureContextJson> {
    // A negative limit disables trimming, so every context is kept.
    if (contentLengthLimit < 0) {
        return map {
            it.toJsonObject(root, language)
        }
    } else {
        // For example, with limit 100 and contents of lengths 40, 50 and 30, the running totals
        // are 40, 90 and 120. The first two are kept, and takeWhile stops at the third, dropping
        // every later context even if it would fit.
        var currentContentLength = 0
        return asSequence()
            .map { it.toJsonObject(root, language) }
            .takeWhile {
                currentContentLength += it.content.length
                currentContentLength <= contentLengthLimit
            }
            .toList()
    }
}

private fun CollectedContext<File>.toJsonObject(
    root: Path,
    language: Language
): AiCompletionFeatureContextJson {
    // Here path is a File, so it is converted to a Path before relativizing.
    val path = root.relativize(path.toPath())

    // The fourth value joins origin and the type name with no separator. A missing PickerKey entry
    // gives a null picker description.
    return AiCompletionFeatureContextJson(
        path.invariantSeparatorsPathString,
        content,
        language.name,
        origin + type.name,
        describePicker(get(PickerKey))
    )
}

/**
 * A null picker gives null, and a picker matching no branch makes error throw
 * IllegalStateException.
 */
private fun describePicker(picker: ContextPicker<*>?): String? {
    return when (picker) {
        is ByContextTypePicker -> buildString {
            // Without a comparator the picker is described by order of appearance ("All" or "First
            // N"). With a comparator it is described by ranking ("Descending" or "Top-N"). For
            // example, a comparator and limit 3 give "Top-3 " followed by the type name.
            when {
                picker.comparator == null -> when {
                    picker.limit == null -> append("All ")
                    else -> append("First ${picker.limit} ")
                }

                else -> when {
                    picker.limit == null -> append("Descending ")
                    else -> append("Top-${picker.limit} ")
                }
            }
            append(picker.type.name)
        }

        is MetricFilteringSortingPicker -> buildString {
            when {
                picker.postSortLimit == null -> append("Descending ")
                else -> append("Top-${picker.postSortLimit} ")
            }
            if (picker.preSortLimit != null) {
                append("among first ${picker.preSortLimit} ")
            }
            if (picker.threshold != null) {
                append("passed ${picker.threshold} ")
            }
            append("by ${describeMetricKey(picker.metricKey)}")
        }

        // This branch matches by equality with the value allContextPicker() returns, not by type.
        allContextPicker() -> "All"
        null -> null
        else -> error("Unexpected picker: $picker")
    }
}

private fun describeMetricKey(metricKey: MetricKey<*>): String {
    // The key class's simple name is used without a trailing "Key", so a class named FooKey gives
    // "Foo". Classes with no simple name give UnknownMetric.
    return metricKey::class.simpleName
        ?.removeSuffix("Key")
        ?: "UnknownMetric"
}
