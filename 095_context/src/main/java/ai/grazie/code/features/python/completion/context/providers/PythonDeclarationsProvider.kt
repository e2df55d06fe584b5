package ai.grazie.code.features.python.completion.context.providers

/** The declarations of a Python file that other files can use. */
interface PythonDeclarationsProvider<Path> {
    /** How declarations are written out. */
    class DeclarationOptions

    /** The file's public classes and functions, signatures without bodies, each class with its methods. */
    suspend fun collectDeclarations(path: Path, options: DeclarationOptions): String
}
