/*
 * Provides a stateless TextSplitter object that finds cut points by building an
 * IndentBasedCutPointCollector over the text and file configuration.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter

import org.jetbrains.annotations.VisibleForTesting

object IndentBasedSplitter : TextSplitter {
    /**
     * A new collector is created for each call, and its processText result is returned directly.
     */
    @VisibleForTesting
    override fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> =
        IndentBasedCutPointCollector(text, configuration).processText()
}
