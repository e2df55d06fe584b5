/*
 * Supplies a Java file's imports as references: only Java files apply, the imports come straight
 * from the imports provider, and each reference's text is its qualified name.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ReferenceProvider
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

class JavaImportReferenceProvider(
    private val importsProvider: JavaImportsProvider<Path>,
    private val languageProvider: LanguageProvider<Path>
) : ReferenceProvider<Path, ImportedQualifiedName> {
    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == Language.java

    override suspend fun collectReferences(path: Path): Flow<ImportedQualifiedName> =
        importsProvider.collectImports(path)

    /**
     * Ignores path, since the text comes from the reference alone.
     */
    override suspend fun text(path: Path, reference: ImportedQualifiedName): String = reference.name


}
