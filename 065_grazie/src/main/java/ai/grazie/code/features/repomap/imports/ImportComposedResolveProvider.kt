/*
 * Resolves imported qualified names to source positions for Java, Kotlin and Python files by
 * building one provider per language and wrapping them in a single composed provider. Callers ask
 * isApplicable for a path and then call resolve. Both calls go unchanged to the composed provider,
 * so it decides which language provider answers.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ComposedResolveProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

/**
 * Constructor parameters are used only to build the delegate below. The Java and Kotlin providers
 * receive the same jvmPackageCache instance, so any entries it holds are shared between them.
 */
class ImportComposedResolveProvider(
    private val languageProvider: LanguageProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Path>,
    private val jvmPackageCache: SuspendableCache<String, List<Path>>,
) : ResolveProvider<Path, ImportedQualifiedName> {

    /**
     * Built once per instance, in the order Java, Kotlin, Python. The Python provider gets no text
     * search or package cache. The Java and Kotlin providers each get their own regex package
     * provider over the same documentProvider.
     */
    private val delegate = ComposedResolveProvider(
        listOf(
            JavaImportResolveProvider(
                languageProvider,
                fs,
                textSearchProviderPlain,
                textSearchProviderRegex,
                fileSearch,
                RegexJavaPackageProvider(documentProvider),
                jvmPackageCache
            ),
            KotlinImportResolveProvider(
                languageProvider,
                fs,
                textSearchProviderPlain,
                textSearchProviderRegex,
                fileSearch,
                RegexKotlinPackageProvider(documentProvider),
                jvmPackageCache
            ),
            PythonImportResolveProvider(
                fs,
                fileSearch,
                workspaceProvider,
                languageProvider
            ),
        )
    )

    override suspend fun isApplicable(path: Path): Boolean = delegate.isApplicable(path)

    /**
     * Returns the composed provider's flow without filtering or mapping its positions.
     */
    override suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> =
        delegate.resolve(path, reference)


}
