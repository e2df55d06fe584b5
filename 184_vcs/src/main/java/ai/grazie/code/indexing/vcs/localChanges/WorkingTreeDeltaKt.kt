/*
 * Fixes the JVM class name for this file's top-level logger declaration.
 */
@file:JvmName("WorkingTreeDeltaKt")

package ai.grazie.code.indexing.vcs.localChanges

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}
