/*
 * Decides whether a git commit's message is descriptive enough to keep. It first runs cheap local
 * regex and scoring checks on the subject and body, and only subjects that pass those checks are
 * sent through the gateway client for an LLM to classify. filterCommit drives the flow: prefilter
 * normalizes the subject, applies hard and conditional regex rejects, and then scores whatever is
 * left against a threshold. The LLM's streamed text is joined and parsed as JSON, and any failure
 * other than cancellation ends in acceptance. Atomic counters shared by all calls on one instance
 * record each outcome; stats reads them and resetStats clears them.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * GitCommitFilter
 * Uses a local heuristic pre-filter and an LLM to determine if a commit message should be accepted or rejected.
 * Only commits with good, descriptive messages are filtered in.
 */
class GitCommitFilter(private val gatewayClient: SuspendableAPIGatewayClient) {

    // Patterns (case-insensitive where appropriate)
    private companion object Patterns {
        /**
         * The logger lives in the companion, so every filter instance writes to the same named
         * logger.
         */
        private val logger = KotlinLogging.logger("GitCommitFilter")
        // Pre-filter tuning
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * A subject passes scoring only with at least 3 points, so a meaningful verb (+2) still
         * needs one more signal. For example, "fix stuff" scores only 2 and is rejected.
         */
        private const val SCORE_THRESHOLD = 3

        /**
         * Anchored with ^ and applied without MULTILINE, so only the leading run of symbols and
         * whitespace is stripped. Symbols later in the subject are kept.
         */
        val LEADING_EMOJI_REGEX = Regex("^[\\p{So}\\p{Sk}🔥✅🚀✨🌟🔧🔨🎉📦🐛\n\t\r\\s]+")
        val EMPTY_OR_WS_REGEX = Regex("^\\s*$")
        /**
         * Checked against the normalized subject. Trailing dots, bangs and similar marks were
         * already trimmed, so this catches leftovers such as "?? ,,".
         */
        val PUNCT_ONLY_REGEX = Regex("^[\\p{Punct}\\s]+$")
        val BOILERPLATE_WORDS = listOf(
            "update","fix","changes","minor","tweak","tweaks","wip","temp","test","tests","work","stuff","cleanup","refactor","improvement","improvements","adjust","adjustment","adjustments","misc","bugfix","n/a"
        )
        /**
         * Matches a single boilerplate word, optionally preceded by quick, small or minor,
         * followed only by spaces or separator punctuation. "minor update" matches, but "fix
         * stuff" does not, because text follows the word.
         */
        val BOILERPLATE_REGEX = Regex(
            pattern = "^\\s*(?:(?:quick|small|minor)\\s+)?(?:" +
                BOILERPLATE_WORDS.joinToString("|") +
                ")\\s*[\\s\\.\\!\\-:_]*$",
            option = RegexOption.IGNORE_CASE
        )
        // Aliases
        val BOILERPLATE_ONLY_REGEX = BOILERPLATE_REGEX
        // Tickets
        val TICKET_ONLY_REGEX = Regex("^([A-Z]{2,}-\\d+|#\\d+)(?::|\\s|-|)*$")
        /**
         * Both aliases point to the same Regex objects, so the scoring penalties test exactly what
         * the hard rejects test.
         */
        val TICKET_ONLY_SOFT_REGEX = TICKET_ONLY_REGEX
        // Merge & release
        val MERGE_REGEX = Regex("^merge(\\s|$)|^merge .* into .*$", RegexOption.IGNORE_CASE)
        /**
         * A softer variant used only as a scoring penalty. It also catches subjects that start
         * with "release", which the hard version-bump pattern misses unless a version number
         * follows.
         */
        val MERGE_OR_RELEASE_SOFT_REGEX = Regex("(^merge(\\s|$))|(^release)|(^chore: release)", RegexOption.IGNORE_CASE)
        // Revert & version
        val REVERT_BARE_REGEX = Regex("^revert$", RegexOption.IGNORE_CASE)
        /**
         * Rejects bare version bumps such as "bump version to 1.2.3" or "release v2.0". The whole
         * subject must match, so "bump to 2.0 and fix cache" is not caught.
         */
        val VERSION_BUMP_REGEX = Regex("^(bump( version)?( to)?|release( v)?)\\s*[vV]?\\d[\\w\\.\\-]*$|^chore: release.*$", RegexOption.IGNORE_CASE)
        // Dependabot style
        val DEPENDABOT_REGEX = Regex("^(bump|update) \\S+ from \\S+ to \\S+$", RegexOption.IGNORE_CASE)
        // Conventional / vague
        val CONVENTIONAL_BARE_REGEX = Regex("^(chore|fix|feat|docs|style|refactor|test|perf)(!?)\\s*$", RegexOption.IGNORE_CASE)
        /**
         * Conventional prefix with an optional scope and a colon but no description, e.g.
         * "fix(api):".
         */
        val CONVENTIONAL_EMPTY_DESC_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s*$",
            RegexOption.IGNORE_CASE
        )
        /**
         * Conventional prefix whose only description is one generic word, e.g. "chore: cleanup!".
         */
        val CONVENTIONAL_GENERIC_DESC_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s*(update|fix|changes|cleanup|misc|minor|tweak|wip)[\\.\\!]*$",
            RegexOption.IGNORE_CASE
        )
        /**
         * Conventional prefix whose description is a single word of one to six word characters,
         * e.g. "fix: typos".
         */
        val CONVENTIONAL_SINGLE_SHORT_REGEX = Regex(
            "^(chore|fix|feat|docs|style|refactor|test|perf)(\\([\\w\\-\\./]+\\))?:\\s+\\w{1,6}$",
            RegexOption.IGNORE_CASE
        )
        // Scoring signals
        val MEANINGFUL_VERB_REGEX = Regex("\\b(add|adds|added|implement|implements|implemented|remove|removes|removed|fix|fixes|fixed|handle|handles|handled|prevent|prevents|prevented|support|supports|supported|expose|exposes|exposed|deprecate|deprecates|deprecated|enforce|enforces|enforced|validate|validates|validated|document|documents|documented|optimize|optimizes|optimized|refactor|refactors|refactored|improve|improves|improved)\\b")
        /**
         * Matches UpperCamel identifiers, slash paths, file names with listed extensions, or
         * snake_case with parts of at least three characters. "UserService", "src/main" and
         * "Main.kt" match, but "getUser" and "user_id" do not.
         */
        val CODE_TOKEN_REGEX = Regex("(\\b[\\p{Lu}][\\p{Ll}0-9]+[A-Z][\\p{Ll}0-9]+\\b|[A-Za-z0-9_]+/[A-Za-z0-9_./-]+|\\b[A-Za-z0-9_]+\\.(kt|java|md|ts|tsx|js|jsx|py|rb|go|sql|yml|yaml|json|xml)\\b|\\b[a-z0-9_]{3,}_[a-z0-9_]{3,}\\b)")
        val API_KEYWORD_REGEX = Regex("\\b(endpoint|schema|migration|serializer|pagination|caching|indexing|retry|timeout|i18n|oauth|grpc|rest|websocket|saga|transactional|query|ddl|dml)\\b")
        /**
         * Includes very common words such as "to" and "for", so most ordinary sentences earn this
         * point.
         */
        val WHY_HOW_REGEX = Regex("\\b(because|to|so that|to avoid|for|via|ensure|prevent|handle)\\b")
        // Body bonus hints
        val BODY_BULLETS_REGEX = Regex("(^|\n)[\\s]*([*\\-•]\\s+).+")
        /**
         * Each match is a run starting with a letter and ending at sentence punctuation; two
         * matches count as a multi-sentence body.
         */
        val BODY_SENTENCE_REGEX = Regex("[A-Za-z][^.!?]*[.!?]")
        val BODY_MIGRATION_REGEX = Regex("\\b(migration|migrate|breaking change|deprecate|deprecation)\\b")
    }

    // Track statistics
    private val totalProcessed = AtomicInteger(0)
    /**
     * Counters are atomic so concurrent filterCommit calls on one instance can update them. When
     * no call is cancelled, totalProcessed equals rejectedByRegex + rejectedByScore + passedToLlm,
     * and passedToLlm equals accepted + rejectedByLlm.
     */
    private val accepted = AtomicInteger(0)
    private val rejectedByRegex = AtomicInteger(0)
    private val rejectedByScore = AtomicInteger(0)
    private val rejectedByLlm = AtomicInteger(0)
    private val passedToLlm = AtomicInteger(0)
    /**
     * Subset of accepted: commits let through only because the LLM stage threw.
     */
    private val failOpenAccepted = AtomicInteger(0)

    /**
     * Serializable so a stats snapshot can be encoded, for example as JSON.
     */
    @Serializable
    data class FilterStats(
        val totalProcessed: Int,
        val accepted: Int,
        val rejectedByPreFilterRegex: Int,
        val rejectedByPreFilterScore: Int,
        val rejectedByLLM: Int,
        val passedToLLM: Int,
        val failOpenAccepted: Int
    )

    private enum class PreDecision { Pass, RejectByRegex, RejectByScore }
    /**
     * Regex rejects always carry score 0; only the scoring path fills in a real score.
     */
    private data class PreResult(val decision: PreDecision, val score: Int, val reason: String)

    /**
     * Each counter is read separately, so a snapshot taken during concurrent filtering may not add
     * up exactly.
     */
    fun stats() = FilterStats(
        totalProcessed = totalProcessed.get(),
        accepted = accepted.get(),
        rejectedByPreFilterRegex = rejectedByRegex.get(),
        rejectedByPreFilterScore = rejectedByScore.get(),
        rejectedByLLM = rejectedByLlm.get(),
        passedToLLM = passedToLlm.get(),
        failOpenAccepted = failOpenAccepted.get()
    )

    /**
     * Each counter is cleared separately, not as one atomic step.
     */
    fun resetStats() {
        totalProcessed.set(0)
        accepted.set(0)
        rejectedByRegex.set(0)
        rejectedByScore.set(0)
        rejectedByLlm.set(0)
        passedToLlm.set(0)
        failOpenAccepted.set(0)
    }

    /**
     * Returns early with Rejected on either pre-filter reject. Otherwise it falls through to the
     * LLM, so at most one LLM request is made per commit.
     */
    suspend fun filterCommit(commit: EmbGitCommit): FilterResult {
        totalProcessed.incrementAndGet()
        val subjectOriginal = commit.meta.subject
        val bodyOriginal = commit.meta.body

        // Local heuristic pre-filter (fast, cheap, no API cost)
        try {
            val pre = prefilter(subjectOriginal, bodyOriginal)
            when (pre.decision) {
                PreDecision.RejectByRegex -> {
                    rejectedByRegex.incrementAndGet()
                    logger.info { "[Pre-filter] REJECTED by regex: '$subjectOriginal' (reason=${pre.reason})" }
                    return FilterResult.Rejected
                }
                PreDecision.RejectByScore -> {
                    rejectedByScore.incrementAndGet()
                    logger.info { "[Pre-filter] REJECTED by score ${pre.score}: '$subjectOriginal' (reason=${pre.reason})" }
                    return FilterResult.Rejected
                }
                PreDecision.Pass -> {
                    passedToLlm.incrementAndGet()
                    logger.info { "[Pre-filter] PASSED to LLM with score ${pre.score}: '$subjectOriginal'" }
                }
            }
        } catch (t: Throwable) {
            // Fail-open if any unexpected error within pre-filter
            logger.info { "[Pre-filter] ERROR (${t.message}). Failing open: will pass to LLM for '$subjectOriginal'" }
            // Counting the errored commit as passed keeps the counter totals reconciled.
            passedToLlm.incrementAndGet()
        }

        try {
            logger.info { "[LLM filtering] Processing commit $subjectOriginal" }

            // toList suspends until the whole stream completes, and only text chunks are kept and
            // concatenated before parsing. Malformed or non-JSON output throws, is caught below,
            // and the commit is accepted.
            val result = callLlm(commit)
                .toList()
                .filterIsInstance<LLMStreamText>()
                .joinToString(separator = "") { it.content }
                .let {
                    // The parsed LLMResponse is mapped to the result by its toFilterResult.
                    Json.decodeFromString<LLMResponse>(it)
                }.toFilterResult()

            when (result) {
                is FilterResult.Accepted -> accepted.incrementAndGet()
                is FilterResult.Rejected -> rejectedByLlm.incrementAndGet()
            }

            logger.info { "[LLM filtering] Finished processing commit $subjectOriginal - ${result.javaClass.simpleName}" }

            return result
        } catch (e: CancellationException) {
            // Preserve cooperative cancellation semantics
            throw e
        } catch (ex: Exception) {
            // Treat spurious errors as 'good' messages (fail open)
            logger.error { "[LLM filtering] Failed to process commit $subjectOriginal - ${ex.message}" }
            // A fail-open result raises both accepted and failOpenAccepted.
            accepted.incrementAndGet()
            failOpenAccepted.incrementAndGet()
            return FilterResult.Accepted
        }
    }

    /**
     * Only the subject is sent; the body never reaches the LLM. Temperature 0.0 asks for the least
     * varied output, and the response format requests JSON to match the decoding in filterCommit.
     */
    private suspend fun callLlm(commit: EmbGitCommit): Flow<LLMStreamData> =
        gatewayClient.llm().v8().chat(
            prompt = LLMPromptID("EmbArk Commit Filter Prompt"),
            profile = GoogleProfileIDs.Chat.geminiFlashLite2_5,
            chat = LLMChat(
                LLMChatSystemMessage("""
                    You are a commit message reviewer. 
                    Decide if the commit message is a good one (clear, specific, describes what the commit does) 
                    or a bad one (vague, uninformative, like "update" or "fix stuff").

                    Respond with a valid JSON:
                    ```json
                    {
                      "isGood": true | false
                    }
                    ```
                    *Do not add explanations.*

                    Examples:  
                    "Fix bug in login flow by updating authentication check" → good  
                    "misc fixes" → bad  
                    "Add retry logic for failed API requests" → good  
                    "changes" → bad       
                    
                    Now classify this commit message: 
                """.trimIndent()),
                LLMChatUserMessage(commit.meta.subject)
            ),
            params = Attributes()
                .put(LLMParameters.Temperature, Attributes.Value.Double(0.0))
                .put(LLMParameters.ResponseFormat, Attributes.Value.Json("""{"type":"json"}""")),
        )

    // --- Local pre-filter logic ---
    private fun prefilter(subject: String, body: String?): PreResult {
        // Every later check sees the normalized subject, so a trailing "!!!" or leading symbols
        // can't change the outcome.
        val normalized = normalizeSubject(subject)
        val lower = normalized.lowercase(Locale.ROOT)
        val tokens = normalized.split(WHITESPACE_REGEX).filter { it.isNotBlank() }
        val tokenCount = tokens.size
        val length = normalized.length

    // Whitelist signals are computed once and used to skip both reject stages, but only for
    // subjects of 12 or more characters.
    val whitelistTriggered = whitelistTriggers(normalized)

        // Hard rejects first (order matters for reason priority)
        val hard = hardRejectReason(lower, normalized, tokenCount, length)
        if (hard != null) {
            // Still allow soft whitelist signals to keep (by not rejecting immediately)
            if (!whitelistTriggered || length < 12) {
                // Example: "Merge main into release/1.x" hits "merge", but it is 27 characters
                // long and the path counts as a code token. It therefore skips this reject,
                // reaches scoring, and gets +1 for the code token, +1 for specificity and -1 for
                // the merge penalty. Its score of 1 ends in RejectByScore.
                return PreResult(PreDecision.RejectByRegex, 0, hard)
            }
        }

        // Conventional conditional rejects (unless whitelisted)
        val conventionalReject = conditionalRejectReason(lower)
        // Example: "fix: added" is whitelisted by the verb "added", but it is only 10 characters
        // long. The single-short pattern therefore still rejects it.
        if (conventionalReject != null && (!whitelistTriggered || length < 12)) {
            return PreResult(PreDecision.RejectByRegex, 0, conventionalReject)
        }

        // Scoring phase
        val score = computeScore(normalized, lower, tokenCount, length, body)
        // Example: "Add retry logic for failed API requests" gets +2 for the verb, +1 for 15+
        // characters with 3+ tokens and +1 for "for". Its score of 4 passes.
        return if (score >= SCORE_THRESHOLD) {
            PreResult(PreDecision.Pass, score, "score>=$SCORE_THRESHOLD")
        } else {
            PreResult(PreDecision.RejectByScore, score, "score<$SCORE_THRESHOLD")
        }
    }

    private fun normalizeSubject(input: String): String {
        // Only the start loses symbols; trim then removes whitespace at both ends.
        var s = input.replace(Patterns.LEADING_EMOJI_REGEX, "").trim()
        // Remove pure trailing punctuation cluster like "!!!" or "..."
        s = s.trimEnd('.', '!', ':', ';', '-', '_')
        return s
    }

    private fun hardRejectReason(lower: String, original: String, tokenCount: Int, length: Int): String? {
        if (Patterns.EMPTY_OR_WS_REGEX.matches(lower)) return "empty"
        // Any single-word subject stops here, for example "Refactoring". This happens before the
        // boilerplate check, so that check mostly catches two-word forms such as "quick fix".
        if (length < 8 || tokenCount < 2) return "too_short"
        if (Patterns.PUNCT_ONLY_REGEX.matches(original)) return "punctuation_only"
        // Order sets which reason is reported when several patterns match; the first match wins.
        if (Patterns.BOILERPLATE_REGEX.matches(lower)) return "boilerplate"
        if (Patterns.TICKET_ONLY_REGEX.matches(original)) return "ticket_only"
        if (Patterns.MERGE_REGEX.containsMatchIn(lower)) return "merge"
        if (Patterns.REVERT_BARE_REGEX.matches(lower)) return "revert_bare"
        if (Patterns.VERSION_BUMP_REGEX.matches(lower)) return "version_bump"
        if (Patterns.DEPENDABOT_REGEX.matches(lower)) return "bot_bump"
        // Catches a bare type with no colon, such as "feat!". Single-word forms were already
        // rejected as too short, so this mainly applies when whitespace separates the type from a
        // trailing "!".
        if (Patterns.CONVENTIONAL_BARE_REGEX.matches(lower)) return "conventional_bare"
        return null
    }

    /**
     * These checks run after the hard rejects and use the same whitelist exemption in prefilter.
     */
    private fun conditionalRejectReason(lower: String): String? {
        if (Patterns.CONVENTIONAL_EMPTY_DESC_REGEX.matches(lower)) return "conventional_empty_desc"
        if (Patterns.CONVENTIONAL_GENERIC_DESC_REGEX.matches(lower)) return "conventional_generic_desc"
        if (Patterns.CONVENTIONAL_SINGLE_SHORT_REGEX.matches(lower)) return "conventional_single_short"
        return null
    }

    /**
     * Length alone never whitelists a subject; one of the three content signals must match.
     */
    private fun whitelistTriggers(original: String): Boolean {
        val lower = original.lowercase(Locale.ROOT)
        if (Patterns.MEANINGFUL_VERB_REGEX.containsMatchIn(lower)) return true
        if (Patterns.CODE_TOKEN_REGEX.containsMatchIn(original)) return true
        if (Patterns.API_KEYWORD_REGEX.containsMatchIn(lower)) return true
    // Long but generic messages still potentially valid; we'll not whitelist them automatically (length-only not enough)
        return false
    }

    /**
     * Scores can go negative. Bonuses come from the subject's verb, code token, length and context
     * words, and from a structured or migration-related body. Penalties come from boilerplate,
     * soft merge or release cues, shouting, and a body that adds nothing.
     */
    private fun computeScore(original: String, lower: String, tokenCount: Int, length: Int, body: String?): Int {
        var score = 0
        // MeaningfulActionWords (+2)
        if (Patterns.MEANINGFUL_VERB_REGEX.containsMatchIn(lower)) score += 2
        // CodeIdentifiersPaths (+1)
        if (Patterns.CODE_TOKEN_REGEX.containsMatchIn(original)) score += 1
        // Specificity +1
        if (length >= 15 && tokenCount >= 3) score += 1
        // ContextCues +1
        if (Patterns.WHY_HOW_REGEX.containsMatchIn(lower)) score += 1
        // Penalties
        if (Patterns.BOILERPLATE_ONLY_REGEX.matches(lower)) score -= 2
        if (Patterns.TICKET_ONLY_SOFT_REGEX.matches(original) || Patterns.MERGE_OR_RELEASE_SOFT_REGEX.containsMatchIn(lower)) score -= 1
        // All-caps subjects are excused when they contain a code token.
        if (isExcessiveUppercase(original) && !Patterns.CODE_TOKEN_REGEX.containsMatchIn(original)) score -= 1
        // Body bonus (+1) informative/migration(+2)
        if (body != null && body.isNotBlank()) {
            val b = body.trim()
            val bLower = b.lowercase(Locale.ROOT)
            // take(2) stops the sentence search after two matches, which is all the check needs.
            val hasBulletsOrMulti = Patterns.BODY_BULLETS_REGEX.containsMatchIn(b) || Patterns.BODY_SENTENCE_REGEX.findAll(b).take(2).count() >= 2
            if (hasBulletsOrMulti) score += 1
            // BODY_MIGRATION_REGEX already matches "breaking change", so the contains check adds
            // no extra points. The bonus is +2 at most.
            if (bLower.contains("breaking change") || Patterns.BODY_MIGRATION_REGEX.containsMatchIn(bLower)) score += 2
            // Empty body risk: body duplicates subject or just ticket lines
            val normalizedSubject = normalizeSubject(original).trim()
            // Penalizes a body that only repeats the subject, ignoring case, or consists of a lone
            // reference such as "#42".
            if (b.equals(normalizedSubject, ignoreCase = true) || Patterns.TICKET_ONLY_REGEX.matches(b)) score -= 1
        }
        return score
    }

    private fun isExcessiveUppercase(s: String): Boolean {
        val letters = s.count { it.isLetter() }
        if (letters == 0) return false
        val uppers = s.count { it.isUpperCase() }
        // The ratio must exceed 70% of letters. "FIX LOGIN BUG" is 11 of 11 letters and counts as
        // excessive; "Fix API Bug" is 5 of 9 and does not.
        return uppers.toDouble() / letters > 0.7
    }
}
