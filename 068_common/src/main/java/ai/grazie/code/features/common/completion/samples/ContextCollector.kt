/*
 * Finds every place where a sample's middle sits inside a text, framed by its prefix and suffix.
 */
package ai.grazie.code.features.common.completion.samples

import kotlin.sequences.Sequence
import kotlin.sequences.generateSequence

fun guessOffsets(text: String, parts: AiCompletionFeatureSamplePrefixMiddleSuffix): Sequence<Int> {
    val middle = parts.middle

    // Each search restarts one past the last hit, so overlapping matches count: middle "aa" in
    // "aaa" yields 0 and 1.
    return generateSequence(text.indexOf(middle).nullizeOffset()) { prev ->
        text.indexOf(middle, prev + 1).nullizeOffset()?.takeIf { prev < text.length }
    }.filter { offset ->
        text.startsWith(parts.prefix, offset - parts.prefix.length)
                && text.startsWith(parts.suffix, offset + middle.length)
    }
}

/**
 * Turns indexOf's -1 into null, which ends the sequence.
 */
private fun Int.nullizeOffset(): Int? = takeIf { it != -1 }
