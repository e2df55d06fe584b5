/*
 * Exposes the imports of Python files as references: isApplicable filters paths by language,
 * collectReferences hands back the imports flow as is, and text turns each import into its name.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.common.ImportedQualifiedName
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
    /**
     * Only Language.python matches; any other language value reported for the path gives false.
     */
    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == Language.python

    override suspend fun collectReferences(path: Path): Flow<ImportedQualifiedName> {
        return importsProvider.collectImports(path)
    }

    /**
     * The path is unused; only the reference's name is returned.
     */
    override suspend fun text(path: Path, reference: ImportedQualifiedName): String {
        return reference.name
    }
}
