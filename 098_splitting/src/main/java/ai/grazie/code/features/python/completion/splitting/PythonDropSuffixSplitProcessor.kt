/*
 * Removes suffix-only imports from a split, then replaces its suffix with either nothing or a
 * single newline, chosen at random on each call.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.python.completion.importsDropping.PythonImportsDropper
import java.util.Random

class PythonDropSuffixSplitProcessor(
    /**
     * Adds newline to suffix with the provided probability.
     */
    private var newlineAsSuffixProbability: Double = 0.5
) : SplitProcessor {
   override fun process(split: Split): Split {
        // `nextDouble` returns values in [0, 1), so 0.5 gives a newline about half the time; 0
        // never gives one and 1 always does.
        val suffix = if (random.nextDouble() >= newlineAsSuffixProbability) "" else "\n"

        return PythonImportsDropper.dropExclusiveSuffixImports(split)
            .let { it.copy(parts = Split.Parts(it.parts.prefix, it.parts.middle, suffix)) }
    }

    companion object {
        private val random = Random()
    }
}
