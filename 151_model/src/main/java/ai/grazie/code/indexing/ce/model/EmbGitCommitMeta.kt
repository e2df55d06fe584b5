/*
 * Holds commit metadata; the opt-in to the experimental time API allows the kotlin.time.Instant
 * timestamp.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package ai.grazie.code.indexing.ce.model

import kotlin.time.Instant

data class EmbGitCommitMeta(val subject: String, val body: String, val author: EmbGitUser, val timestamp: Instant)
