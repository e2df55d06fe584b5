/*
 * Produces cut points for Kotlin source by parsing the text once, building one splitter per
 * configured strategy, and running every parsed node through each of those splitters. Before any
 * cut is made, the text is rejected with IllegalArgumentException if it holds a significant error
 * element or if its top-level children are only comments or blank nodes. The resulting cuts then
 * pass through probability filters that draw from the configuration's random source. Further
 * filters drop cuts whose first line is a single symbol or only non-alphanumeric symbols.
 */
package ai.grazie.code.features.kotlin.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyOneSymbolInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyNonAlphanumericSymbolsInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.takeUntilInterruption
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.startOffsetAsInt

import com.intellij.platform.syntax.element.SyntaxTokenTypes

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens

import org.jetbrains.annotations.VisibleForTesting

object KotlinSplitter : TextSplitter {
    @VisibleForTesting
    override fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> {
        val root = KotlinParser().parse(text, null)
        // Splitters keep the order of configuration.strategies, so the cuts for each node come out
        // in that order; any strategy not matched below throws IllegalArgumentException.
        val splitters = configuration.strategies.map {
            when (it) {
                SplittingStrategy.LineBeginning -> KotlinLineBeginningSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )
                SplittingStrategy.MiddleOfLine -> KotlinMiddleOfLineSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )
                SplittingStrategy.MiddleOfToken -> KotlinMiddleOfTokenSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )
                // This splitter receives no end strategy or interval, so it is accepted only when
                // the end strategy is All; any other value makes require throw.
                SplittingStrategy.BlockBeginning -> {
                    require(configuration.endStrategy == SplittingEndStrategy.All)
                    KotlinBlockBeginningSplitter(
                        text,
                        configuration.random,
                        configuration.fastForwardNewlines
                    )
                }
                else -> throw IllegalArgumentException("Unsupported splitting strategy: $it")
            }
        }
        // Materialized as a list because it is traversed twice: once for the error check and once
        // for cut generation.
        val elements = root.descendants().takeUntilInterruption().toList()
        // A single significant error element anywhere rejects the whole text rather than only the
        // affected region.
        require(elements.none { it.significantErrorElement(text, configuration.privateDataMarkers) }) {
            "Error elements are not supported"
        }
        // Only the root's direct children are checked, and a text that is all comments and
        // whitespace is rejected here.
        require(!root.children().takeUntilInterruption().asIterable().onlyCommentOrBlankElements()) {
            "The text does not contain any meaningful content, only comments or blank elements"
        }
        // Error elements that survived the check above (blank ones or ones on a private-data line)
        // are still excluded from cut generation.
        return elements
            .asSequence()
            .filterNot { it.type == SyntaxTokenTypes.ERROR_ELEMENT }
            .takeUntilInterruption()
            .flatMap { element -> splitters.flatMap { it.processNode(element) } }
            // Cuts with an empty middle are kept only with the configured probability
            .filter { cut ->
                cut[SPLITTING_END_STRATEGY_KEY] != SplittingEndStrategy.Immediate ||
                        configuration.random.nextDouble() < configuration.emptyMiddleProbability
            }
            // A suffix starting in a child scope is allowed only for single-line middle cuts, with the configured probability
            .filter { cut ->
                val suffixInChildScope = cut[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY] ?: false
                // A flagged LineBeginning cut is always dropped. A flagged single-line
                // MiddleOfLine cut survives only if the draw is below hangingMiddleProbability, so
                // 0.3 keeps about 30%. A missing flag counts as false and passes without consuming
                // a random number, because of short-circuit evaluation.
                !suffixInChildScope ||
                        (cut.type == SplittingStrategy.MiddleOfLine || cut.type == SplittingStrategy.MiddleOfToken) &&
                        cut[SINGLE_LINE_CUT_KEY] == true &&
                        configuration.random.nextDouble() < configuration.hangingMiddleProbability
            }
            .filterNot { cut ->
                text.onlyOneSymbolInTheFirstLine(cut) ||
                        text.onlyNonAlphanumericSymbolsInTheFirstLine(cut)
            }
            .takeUntilInterruption()
            .toList()
    }

    /**
     * all on an empty iterable returns true, so a root with no children is also rejected.
     */
    private fun Iterable<SyntaxNode>.onlyCommentOrBlankElements(): Boolean =
        all { it.elementTypeIn(KtTokens.COMMENTS) || it.text.isBlank() }

    // An error element is ignored when it is blank or sits on a single line containing a private data marker
    private fun SyntaxNode.significantErrorElement(text: String, privateDataMarkers: Set<String>): Boolean =
        when {
            type != SyntaxTokenTypes.ERROR_ELEMENT -> false
            this.text.isBlank() -> false
            // An error spanning several lines is significant whatever markers it contains.
            !onTheSameLine(startOffsetAsInt, endOffsetAsInt, text) -> true
            else -> {
                // Because start and end lie on the same line, this substring is that full line,
                // not just the error element's text.
                val line = text.substring(
                    Documents.getCurrentLineBeginning(text, startOffsetAsInt),
                    Documents.getCurrentLineEndExclusive(text, endOffsetAsInt)
                )
                // Returns true (significant) when no marker appears; an empty marker set makes
                // every non-blank single-line error significant.
                privateDataMarkers.none { marker -> marker in line }
            }
        }
}
