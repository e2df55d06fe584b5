/*
 * Lists what a Python file imports as qualified names. collectImports finds every import and
 * from-import statement in the syntax tree, turns each one's text into names through
 * importedNames, and collects the whole result into a list before emitting it as a flow.
 */
package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.python.PyElementTypes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/** Reads the import statements of a Python file from its syntax tree. */
class PsiPythonImportsProvider<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PythonImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<ImportedQualifiedName> =
        syntaxNodeProvider.parse(path).descendants()
            .filter { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }
            .flatMap { importedNames(ImportNodeTextFunction(it).toString()) }
            .map { ImportedQualifiedName(it) }
            .toList().asFlow()

    private fun importedNames(statement: String): List<String> {
        // Comments are removed and parentheses, line continuations and newlines become spaces, so
        // a parenthesised multi-line import matches the one-line patterns.
        val text = statement.replace(Regex("""#[^\n]*"""), "").replace(Regex("""[()\\\n]"""), " ").trim()
        FROM.matchEntire(text)?.let { match ->
            val module = match.groupValues[1]
            // Each name is joined to its module: "from os import path as p" gives os.path, "from .
            // import x" gives .x, and "from os import *" gives os.
            return names(match.groupValues[2]).map { name ->
                when {
                    name == "*" -> module
                    module.endsWith(".") -> module + name
                    else -> "$module.$name"
                }
            }
        }
        // A plain import keeps each dotted name without its alias, so "import a.b as c, d" gives
        // a.b and d; text matching neither pattern yields nothing.
        return IMPORT.matchEntire(text)?.let { names(it.groupValues[1]) }.orEmpty()
    }

    private fun names(clause: String): List<String> =
        clause.split(',').map { it.trim().substringBefore(" as ").trim() }.filter { it.isNotEmpty() }

    private companion object {
        val FROM = Regex("""from\s+([\w.]+)\s+import\s+(.+)""", RegexOption.DOT_MATCHES_ALL)
        val IMPORT = Regex("""import\s+(.+)""", RegexOption.DOT_MATCHES_ALL)
    }
}
