/*
 * Declares the internal logger used by SqliteDatabase for its messages.
 */
@file:JvmName("SqliteDatabaseKt")

package ai.grazie.code.indexing.index.local.storage

import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger {}
