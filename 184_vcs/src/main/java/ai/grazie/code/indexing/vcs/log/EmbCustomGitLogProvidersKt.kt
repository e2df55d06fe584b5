/*
 * Turns git log output written with LOG_FORMAT into commit models; both sides share the
 * separators, so the field order in LOG_FORMAT must match the indexes read by parseGitCommits.
 */
@file:JvmName("EmbCustomGitLogProvidersKt")
@file:OptIn(kotlin.time.ExperimentalTime::class)

package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitCommitMeta
import ai.grazie.code.indexing.ce.model.EmbGitUser
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Instant

internal fun parseGitCommits(stdout: String): List<EmbGitCommit> = stdout.split(RECORD_START, RECORD_END).mapNotNull { record ->
    val entries = record.split(FIELD_SEPARATOR)
    // Splitting on both record marks leaves empty or stray pieces between records; these lack six
    // fields and are dropped.
    if (entries.size != 6) return@mapNotNull null
    // %at gives seconds, so it is scaled to milliseconds.
    EmbGitCommit(
        entries[0],
        EmbGitCommitMeta(
            entries[4],
            entries[5],
            EmbGitUser(entries[1], entries[2]),
            Instant.fromEpochMilliseconds(entries[3].toLong() * 1000),
        ),
    )
}

internal val logger = KotlinLogging.logger {}

private const val RECORD_START = "\u0001\u0001"
private const val FIELD_SEPARATOR = "\u0002\u0002"
private const val RECORD_END = "\u0003\u0003"
internal val LOG_FORMAT = listOf(
    "%H", // hash
    "%an", "%ae", // name, email
    "%at", // timestamp
    "%s", "%b", // subject, message body
).joinToString(separator = FIELD_SEPARATOR, prefix = RECORD_START, postfix = RECORD_END)
