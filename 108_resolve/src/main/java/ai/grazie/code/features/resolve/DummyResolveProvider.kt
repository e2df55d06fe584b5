package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList

/**
 * Resolves the identifier at an offset by its name alone: to its declarations in the same file when the local
 * resolver of the file's language finds any, else to all declarations of that name in [symbolIndex] (in files
 * of [languages]).
 */
class DummyResolveProvider<Path, Document>(
    private val symbolIndex: SymbolIndex<Path>,
    private val localSymbolResolvers: List<LocalResolveProvider<Path>>,
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languages: LanguageSet = LanguageSet.Any,
) : ResolveProvider<Path, Int> {
    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path)?.let { it in languages } == true

    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override suspend fun resolve(file: Path, caretOffset: Int): Flow<SourcePosition<Path>> {
        if (!isApplicable(file)) return emptyFlow()
        val local = localSymbolResolvers.firstOrNull { it.isApplicable(file) }?.resolve(file, caretOffset)?.toList().orEmpty()
        if (local.isNotEmpty()) return local.asFlow()

        val text = Documents.charsByPath(documentProvider, file) ?: return emptyFlow()
        val name = identifierAt(text, caretOffset) ?: return emptyFlow()
        return symbolIndex.find(name)
            .filter { definition -> languageProvider.language(definition.path)?.let { it in languages } == true }
            .asFlow()
    }

    companion object {
        /** The word of letters, digits, `_` and `$` at [offset] (or ending at it), unless it starts with a digit. */
        fun identifierAt(text: CharSequence, offset: Int): String? {
            fun isPart(index: Int) = index in text.indices && (text[index].isLetterOrDigit() || text[index] == '_' || text[index] == '$')
            val at = if (isPart(offset)) offset else offset - 1
            if (!isPart(at)) return null
            var start = at
            while (isPart(start - 1)) start--
            var end = at + 1
            while (isPart(end)) end++
            return text.substring(start, end).takeUnless { it.first().isDigit() }
        }
    }
}
