package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.jvm.completion.JVMImportsResolver
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.utils.cache.SuspendableCache

/** Resolves the imports of Kotlin files to the Kotlin and Java declarations they name. */
class KotlinImportsResolver<Path>(
    languageProvider: LanguageProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: Configuration,
) : JVMImportsResolver<Path>(
    languageProvider, fs, textSearchProviderPlain, textSearchProviderRegex, fileSearch,
    packageProvider, packageCache, configuration.searchLimit,
) {
    /** [searchLimit]: how many directories a package search looks at. */
    data class Configuration(val searchLimit: Int = 50)
}
