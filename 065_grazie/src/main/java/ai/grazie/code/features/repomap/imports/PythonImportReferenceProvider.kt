/*
 * Supplies the imports of Python files as references, gathered by the injected imports provider.
 * Each reference's text is its name alone. isApplicable limits the provider to files the language
 * provider detects as Python.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ReferenceProvider
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

class PythonImportReferenceProvider(
    private val importsProvider: PythonImportsProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
) : ReferenceProvider<Path, ImportedQualifiedName> {
    override suspend fun isApplicable(path: Path): Boolean {
        return languageProvider.language(path) == Language.python
    }

    override suspend fun collectReferences(path: Path): Flow<ImportedQualifiedName> {
        return importsProvider.collectImports(path)
    }

    /**
     * The path is ignored, so a given name yields the same text whichever file it came from.
     */
    override suspend fun text(path: Path, reference: ImportedQualifiedName): String {
        return reference.name
    }
}
