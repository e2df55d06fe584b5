package ai.grazie.code.insight.model

/** The declaration whose name stands at an offset of a file (e.g. a resolved definition), as text. */
interface DeclarationByIdentifierOffsetProvider<Path> {
    suspend fun isApplicable(path: Path): Boolean

    suspend fun declaration(path: Path, offset: Int): String?
}

/** Declarations from the first of [providers] that applies to the file. */
class ComposedDeclarationByIdentifierOffsetProvider<Path>(
    private val providers: List<DeclarationByIdentifierOffsetProvider<Path>>,
) : DeclarationByIdentifierOffsetProvider<Path> {
    override suspend fun isApplicable(path: Path): Boolean = providers.any { it.isApplicable(path) }

    override suspend fun declaration(path: Path, offset: Int): String? =
        providers.firstOrNull { it.isApplicable(path) }?.declaration(path, offset)
}
