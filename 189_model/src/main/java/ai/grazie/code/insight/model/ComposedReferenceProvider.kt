/*
 * Combines several reference providers into one. Each call picks, by path, the first provider in
 * list order that applies and forwards to it, so an earlier provider wins when several apply.
 */
package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** References of a file from the first of [providers] that applies to it. */
class ComposedReferenceProvider<Path, Reference>(
    private val providers: List<ReferenceProvider<Path, Reference>>,
) : ReferenceProvider<Path, Reference> {
    override suspend fun isApplicable(path: Path): Boolean = providerFor(path) != null

    /**
     * When no provider applies, the result is an empty flow, not null.
     */
    override suspend fun collectReferences(path: Path): Flow<Reference> =
        providerFor(path)?.collectReferences(path) ?: emptyFlow()

    override suspend fun text(path: Path, reference: Reference): String? = providerFor(path)?.text(path, reference)

    /**
     * Each call repeats this search, so one path's providers may be asked isApplicable several
     * times.
     */
    private suspend fun providerFor(path: Path): ReferenceProvider<Path, Reference>? =
        providers.firstOrNull { it.isApplicable(path) }
}
