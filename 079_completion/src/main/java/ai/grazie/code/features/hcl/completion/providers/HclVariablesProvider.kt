package ai.grazie.code.features.hcl.completion.providers

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/** Gives the `variable` and `locals` declarations of an HCL file. */
interface HclVariablesProvider<Path> {
    /** The text of each `variable "name" { ... }` and `locals { ... }` block of the file, in order. */
    suspend fun variablesAndLocals(path: Path): Flow<String>
}

/** Finds the declarations by their keyword at the start of a line, each up to its matching closing brace. */
class RegexHclVariablesProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : HclVariablesProvider<Path> {
    override suspend fun variablesAndLocals(path: Path): Flow<String> {
        val text = documentProvider.charsByPath(path)?.toString() ?: return emptyFlow()
        return DECLARATION.findAll(text).mapNotNull { match ->
            var depth = 0
            val open = match.range.last
            (open until text.length).firstOrNull { i ->
                when (text[i]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                depth == 0
            }?.let { close -> text.substring(match.range.first, close + 1) }
        }.toList().asFlow()
    }

    private companion object {
        val DECLARATION = Regex("""(?m)^[ \t]*(?:variable[ \t]+"[^"\n]*"|locals)[ \t]*\{""")
    }
}
