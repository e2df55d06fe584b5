/*
 * Turns a file of JSON splits, one per line, into a lazy sequence of JSON result strings. Each
 * line is decoded, its path is resolved against `directory`, context is gathered for it, and the
 * result is encoded back relative to the same directory. A failure while gathering one split's
 * context gives an error-flagged empty result and the sequence goes on. A line that fails to
 * decode is not caught here and ends the sequence.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.SplitJson
import ai.grazie.code.features.common.cli.completion.splitting.toInternalObject
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Because of the `sequence` builder, the splits file is opened only when the consumer first asks
 * for an element.
 */
internal fun ContextCollector.collectContextsSequence(
    splits: Path,
    directory: Path,
    filesNumberLimit: Int,
    sortContext: Boolean,
    contentLengthLimit: Int,
): Sequence<String> = sequence {
    // Lines are read up front and the reader is closed before anything is yielded; splits are
    // then decoded and processed lazily, one split per line, only as the consumer pulls them.
    val contexts = Files.newBufferedReader(splits, Charsets.UTF_8).use { reader ->
        reader
            .lineSequence()
            .toList()
            .asSequence()
            .map { line ->
                Json.decodeFromString<SplitJson>(line)
            }
            .map { splitJson ->
                splitJson.toInternalObject(directory)
            }
            .map { split ->
                collectSplitAndContext(split, filesNumberLimit, sortContext)
            }
            .map { result ->
                result.toJsonString(directory, language, contentLengthLimit)
            }
    }

    // The map steps run here, one split per pulled element, after the reader has been closed.
    yieldAll(contexts)
}

/**
 * Prints progress, then returns the split with its context and timing, or an error result if
 * anything in the block throws.
 */
private fun ContextCollector.collectSplitAndContext(
    split: Split,
    filesNumberLimit: Int,
    sortContext: Boolean
): SplitAndContext {
    println("Collecting context for ${split.path.toAbsolutePath()}")
    return runCatching {
        // The measured duration covers collection and the optional sort.
        val (context, duration) = measureTimedValue {
            val context = collectSplitContext(split, filesNumberLimit)
            context.forEach {
                // A failed check throws, and `runCatching` below turns it into the error result
                // for this split.
                check(it.path != split.path) {
                    "Original file should not leak to context"
                }
            }

            if (sortContext) {
                context.sortedBy { it.path }
            } else {
                context
            }
        }

        SplitAndContext(split, context, duration)
    }.onFailure {
        System.err.println("Failed to collect context for ${split.path.toAbsolutePath()}: $it")
    }.getOrNull() ?: SplitAndContext(split, emptyList(), Duration.ZERO, error = true)
}
