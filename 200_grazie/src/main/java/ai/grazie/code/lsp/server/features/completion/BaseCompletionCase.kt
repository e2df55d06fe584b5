/*
 * Scores candidate completion text by splicing it into the document at the cursor, reparsing the
 * result and rating the new tree, then returns the best candidate as a CompletionResult.
 * createCompletionItem splits the cursor's line into a prefix and a suffix and picks the
 * strategies: append at end of line, replace the suffix, or insert mid-line. Each strategy builds
 * its text through insertCompletion or replaceCompletion, which call the subclass's parse and
 * calculateQuality. The comparer from createQualityComparer decides which candidate to keep and
 * when to stop. Candidates come as lazy sequences, so reparsing halts once a best-quality
 * candidate is found.
 */
package ai.grazie.code.lsp.server.features.completion

import ai.grazie.code.insight.psi.findRoot

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.Pair
import kotlin.Triple
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlin.text.Regex

public abstract class BaseCompletionCase<TCompletionQuality, TCompletionQualityComparer : ICompletionQualityComparer<TCompletionQuality>>(
    private val originalContent: CharSequence,
    private val tokenNode: SyntaxNode,
    private val offset: Long
) : CompletionCase {

    protected abstract fun parse(code: CharSequence): SyntaxNode

    protected abstract fun createQualityComparer(): TCompletionQualityComparer

    protected abstract fun calculateQuality(node: SyntaxNode): TCompletionQuality

    /**
     * Every prefix trim is paired with every suffix trim, so an empty list from calculateTrims
     * yields nothing; removePrefix and removeSuffix only strip text that actually matches.
     */
    internal fun endOfLineCompletions(codeToInsert: CharSequence): Sequence<Pair<CharSequence, TCompletionQuality>> {
        val prefixTrims = mutableListOf<CharSequence>()
        val suffixTrims = mutableListOf<CharSequence>()

        InsertionTrimmingUtil.calculateTrims(codeToInsert, tokenNode, offset, prefixTrims, suffixTrims)

        return sequence {
            for (prefixTrim in prefixTrims) {
                for (suffixTrim in suffixTrims) {
                    val trimmedCode = codeToInsert.removePrefix(prefixTrim).removeSuffix(suffixTrim)
                    yield(Pair(trimmedCode, insertCompletion(trimmedCode)))
                }
            }
        }
    }

    internal fun replaceEndOfLineCompletions(codeToInsert: CharSequence, replacementLength: Long): Sequence<Pair<CharSequence, TCompletionQuality>> {
        // A replacement must stay on the cursor's line, so multi-line completion text gives no
        // candidate.
        if (codeToInsert.contains('\n')) {
            return emptySequence()
        }

        return sequence {
            yield(Pair(codeToInsert, replaceCompletion(codeToInsert, replacementLength)))
        }
    }

    /**
     * Example: codeToInsert "x + y" and suffix "x)" share the prefix "x", leaving " + y" and ")".
     * No space is needed between 'y' and ')', so only "x + y)" is yielded, scored by inserting " +
     * y" one character after the cursor.
     */
    internal fun middleOfLineCompletions(prefix: CharSequence, codeToInsert: CharSequence, suffix: CharSequence): Sequence<Pair<CharSequence, TCompletionQuality>> {
        val commonPrefix = getCommonPrefix(codeToInsert, suffix)
        val additionalOffset = commonPrefix.length.toLong()
        val codeToInsertEnd = codeToInsert.subSequence(commonPrefix.length, codeToInsert.length).toString()
        val suffixEnd = suffix.subSequence(commonPrefix.length, suffix.length).toString()

        // Needs leftover text on both sides and a single-line insertion; otherwise there is no
        // mid-line candidate.
        if (codeToInsertEnd.isNotEmpty() && suffixEnd.isNotEmpty() && !codeToInsertEnd.contains('\n')) {
            // The character just before the insertion point: the end of the shared prefix, else
            // the end of the line prefix, or null at the start of a line.
            val char0 = commonPrefix.lastOrNull() ?: prefix.lastOrNull()
            val char1 = codeToInsertEnd.last()
            val char2 = suffixEnd.first()

            return sequence {
                // The spaced variant is yielded first, so an unspaced variant of equal quality
                // replaces it later in createCompletionItem.
                if (isWsNeededBetweenCharacters(char0, char1, char2)) {
                    val codeToInsertWithSuffix = commonPrefix.toString() + codeToInsertEnd + " " + suffixEnd
                    yield(
                        Pair(
                            codeToInsertWithSuffix,
                            insertCompletion("$codeToInsertEnd ", additionalOffset)
                        )
                    )
                }
                yield(
                    Pair(
                        commonPrefix.toString() + codeToInsertEnd + suffixEnd,
                        insertCompletion(codeToInsertEnd, additionalOffset)
                    )
                )
            }
        } else {
            return emptySequence()
        }
    }

    /**
     * Offsets are converted to Int, so they must lie within originalContent.
     */
    private fun insertCompletion(completion: CharSequence, additionalOffset: Long = 0): TCompletionQuality {
        val totalOffset = (offset + additionalOffset).toInt()
        val newText = originalContent.subSequence(0, totalOffset).toString() + completion +
                originalContent.subSequence(totalOffset, originalContent.length).toString()
        val node = parse(newText)
        return calculateQuality(node)
    }

    internal fun replaceCompletion(completion: CharSequence, replacementLength: Long): TCompletionQuality {
        val startOffset = offset.toInt()
        val endOffset = startOffset + replacementLength.toInt()
        val newText = originalContent.subSequence(0, startOffset).toString() + completion +
                originalContent.subSequence(endOffset, originalContent.length).toString()
        val node = parse(newText)
        return calculateQuality(node)
    }

    private fun isWsNeededBetweenCharacters(char0: Char?, char1: Char, char2: Char): Boolean {
        val nonSpacedSymbols = " ."
        if (nonSpacedSymbols.contains(char1) || nonSpacedSymbols.contains(char2)) {
            return false
        }

        if (char2.isLetterOrDigit() || char2 == '_') {
            return char0?.let {
                it.isLetterOrDigit() || it == '_'
            } != true
        }

        val spacedSymbols = "+-*/%{}?"
        return spacedSymbols.contains(char1) || spacedSymbols.contains(char2)
    }

    /**
     * Each line consumes its length plus one for the newline, and an offset at the end of a line
     * belongs to that line. Example: "ab\ncd" at offset 3 gives ("cd", 3).
     */
    private fun getLineByCursor(content: CharSequence, cursorOffset: Long): Pair<String, Long> {
        var accumulatedOffset = 0

        for (line in content.split("\n")) {
            if (accumulatedOffset <= cursorOffset.toInt() && cursorOffset.toInt() <= accumulatedOffset + line.length) {
                return Pair(line, accumulatedOffset.toLong())
            } else {
                accumulatedOffset += line.length + 1
            }
        }

        throw IllegalArgumentException("Cursor offset out of bounds")
    }

    override fun createCompletionItem(completion: CharSequence): CompletionResult {
        // The baseline is the quality of the unmodified tree. A candidate that scores worse than
        // this is rejected, leaving the empty "REJECT" result.
        var currentQuality = calculateQuality(tokenNode.findRoot())
        var currentCompletion: CompletionResult = CompletionResult("", "REJECT", offset, offset)
        val qualityComparer = createQualityComparer()

        val lineByCursor = getLineByCursor(originalContent, offset)
        val line = lineByCursor.first
        val lineOffset = lineByCursor.second
        // Trailing whitespace is trimmed, so a cursor followed only by spaces counts as end of
        // line.
        val lineSuffix = line.substring(offset.toInt() - lineOffset.toInt()).trimEnd()
        val linePrefix = line.substring(0, offset.toInt() - lineOffset.toInt())

        // Position of the last non-identifier character before the identifier fragment at the cursor
        val lastNonAlphaNumericIndexInLinePrefix = Regex("[^\\d\\w_][\\d\\w_]*\$").find(linePrefix)?.range?.first

        // The identifier fragment already typed. Example: "val fo" matches " fo" at index 3,
        // giving "fo". A prefix made only of identifier characters has no match and gives "".
        val completionPrefix =
            lastNonAlphaNumericIndexInLinePrefix?.let { linePrefix.substring(it + 1) } ?: ""

        val offsetCorrection = completionPrefix.length

        // The range starts at the fragment and ends after the trimmed suffix, because the result's
        // text repeats the fragment and covers the suffix.
        val startOffset = offset - offsetCorrection
        val endOffset = offset + lineSuffix.length

        fun allAttempts(): Sequence<Triple<CharSequence, TCompletionQuality, CharSequence>> = sequence {
            if (lineSuffix.isEmpty()) {
                yieldAll(endOfLineCompletions(completion).map { Triple(it.first, it.second, "APPEND") })
            } else {
                // REPLACE is tried only when the suffix's characters appear in order inside the
                // completion, e.g. suffix ")" in "a)".
                if (isSubSequence(lineSuffix, completion)) {
                    yieldAll(
                        replaceEndOfLineCompletions(completion, lineSuffix.length.toLong())
                            .map { Triple(it.first, it.second, "REPLACE") }
                    )
                }
                yieldAll(
                    middleOfLineCompletions(linePrefix, completion, lineSuffix)
                        .map { Triple(it.first, it.second, "INSERT") }
                )
            }
        }

        for (attempt in allAttempts()) {
            // Ties are accepted, so a later candidate of equal quality replaces an earlier one.
            if (qualityComparer.compare(attempt.second, currentQuality) < 0) {
                continue
            }

            currentCompletion = CompletionResult("$completionPrefix${attempt.first}", attempt.third, startOffset, endOffset)
            currentQuality = attempt.second

            // Stopping here also stops the lazy sequence, so the remaining candidates are never
            // parsed.
            if (qualityComparer.isBestQuality(currentQuality)) {
                break
            }
        }

        return currentCompletion
    }

    /**
     * A greedy two-pointer scan: "ac" is a subsequence of "abc", "ca" is not.
     */
    internal fun isSubSequence(s1: CharSequence, s2: CharSequence): Boolean {
        val m = s1.length
        val n = s2.length

        if (m > n) {
            return false
        }

        var i = 0
        var j = 0

        while (i < m && j < n) {
            if (s1[i] == s2[j]) {
                i++
            }
            j++
        }
        return i == m
    }

    /**
     * Stops at the first mismatch or at the end of either string.
     */
    private fun getCommonPrefix(s1: CharSequence, s2: CharSequence): CharSequence {
        val m = s1.length
        val n = s2.length

        var j = 0
        val prefix = StringBuilder()

        for (i in 0 until m) {
            if (j >= n) {
                break
            }

            if (s1[i] == s2[j]) {
                prefix.append(s1[i])
                j++
            } else {
                break
            }
        }

        return prefix.toString()
    }
}
