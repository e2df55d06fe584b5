package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/**
 * Finds the references in a file (the places that name something defined elsewhere), e.g. for a
 * [ResolveProvider] to resolve.
 */
interface ReferenceProvider<Path, Reference> {
    suspend fun isApplicable(path: Path): Boolean

    suspend fun collectReferences(path: Path): Flow<Reference>

    /** The name that [reference] uses, or null when it has none. */
    suspend fun text(path: Path, reference: Reference): String?
}
