/*
 * Resolves imported names in Java files to source positions through one JavaImportsResolver, built
 * at construction from the given providers and cache with its default configuration. isApplicable
 * limits it to files the language provider marks as Java. resolve passes the path and reference
 * through and returns the resolver's flow unchanged.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.java.completion.context.JavaImportsResolver
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

class JavaImportResolveProvider(
    private val languageProvider: LanguageProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageProvider: JavaPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
) : ResolveProvider<Path, ImportedQualifiedName> {

    /**
     * Created once per provider and reused for every resolve call, so any state it keeps lasts as
     * long as this object.
     */
    private val importsResolver = JavaImportsResolver(
        languageProvider,
        fs,
        textSearchProviderPlain,
        textSearchProviderRegex,
        fileSearch,
        packageProvider,
        packageCache,
        JavaImportsResolver.Configuration()
    )

    /**
     * Only the detected language counts, so a file reported as any other language, Kotlin
     * included, is rejected.
     */
    override suspend fun isApplicable(path: Path): Boolean {
        return languageProvider.language(path) == Language.java
    }

    override suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> =
        importsResolver.resolve(path, reference)


}
