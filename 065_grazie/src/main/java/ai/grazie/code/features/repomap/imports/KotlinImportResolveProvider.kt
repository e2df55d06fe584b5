/*
 * Lets a caller that holds an imported qualified name from a Kotlin file get the source positions
 * that name points to. It fits a Kotlin import resolver to the generic ResolveProvider contract.
 * The file system, text search, file search, package and cache collaborators from the constructor
 * go straight into one KotlinImportsResolver with default settings. The two overridden methods
 * consult only that resolver or the language provider.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.features.kotlin.completion.context.KotlinImportsResolver
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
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

class KotlinImportResolveProvider(
    private val languageProvider: LanguageProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
) : ResolveProvider<Path, ImportedQualifiedName> {
    /**
     * This resolver is built once at construction with a default Configuration. Every resolve call
     * reuses it, along with the packageCache handed to this provider.
     */
    private val importsResolver = KotlinImportsResolver(
        languageProvider = languageProvider,
        fs = fs,
        textSearchProviderPlain = textSearchProviderPlain,
        textSearchProviderRegex = textSearchProviderRegex,
        fileSearch = fileSearch,
        packageProvider = packageProvider,
        packageCache = packageCache,
        configuration = KotlinImportsResolver.Configuration(),
    )

    /**
     * Only files the language provider classifies as Kotlin qualify, and every other language
     * yields false.
     */
    override suspend fun isApplicable(path: Path): Boolean {
        return languageProvider.language(path) == Language.kotlin
    }

    /**
     * This method does no language check of its own, so the path is not filtered here and the flow
     * comes straight from the resolver.
     */
    override suspend fun resolve(path: Path, reference: ImportedQualifiedName): Flow<SourcePosition<Path>> {
        return importsResolver.resolve(path, reference)
    }
}
