package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** The references of a file that answer a request, e.g. those around an offset. */
interface ReferenceByRequestProvider<Path, Request, Reference> {
    suspend fun isApplicable(path: Path): Boolean

    suspend fun collectReferences(path: Path, request: Request): Flow<Reference>
}

/** References from the first of [providers] that applies to the file. */
class ComposedReferenceByRequestProvider<Path, Request, Reference>(
    private val providers: List<ReferenceByRequestProvider<Path, Request, Reference>>,
) : ReferenceByRequestProvider<Path, Request, Reference> {
    override suspend fun isApplicable(path: Path): Boolean = providers.any { it.isApplicable(path) }

    override suspend fun collectReferences(path: Path, request: Request): Flow<Reference> =
        providers.firstOrNull { it.isApplicable(path) }?.collectReferences(path, request) ?: emptyFlow()
}
