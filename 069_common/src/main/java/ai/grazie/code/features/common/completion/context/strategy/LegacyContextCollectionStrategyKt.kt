/*
 * Wraps any legacy strategy as a cold Flow, so callers need not provide a FlowCollector receiver
 * themselves.
 */
@file:JvmName("LegacyContextCollectionStrategyKt")

package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Every collection of the returned flow runs emitContexts again. with(this@contexts) puts the
 * strategy in scope so its member extension resolves.
 */
fun <Path> LegacyContextCollectionStrategy<Path>.contexts(
    path: Path,
    offset: Int,
): Flow<CollectedContext<Path>> = flow<CollectedContext<Path>> { with(this@contexts) { emitContexts(path, offset) } }
