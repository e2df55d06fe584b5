/*
 * Adapts the shared JVM import resolution to Java files. The constructor passes each dependency
 * straight to JVMImportsResolver and takes the search limit out of Configuration. It also wraps
 * the Java package provider as a Kotlin package provider, so the base class can read the package
 * statements of the files it checks. The class keeps no state of its own.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.jvm.completion.JVMImportsResolver
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.utils.cache.SuspendableCache

/** Resolves the imports of Java files to the Java and Kotlin declarations they name. */
class JavaImportsResolver<Path>(
    languageProvider: LanguageProvider<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: Configuration,
) : JVMImportsResolver<Path>(
    languageProvider, fs, textSearchProviderPlain, textSearchProviderRegex, fileSearch,
    object : KotlinPackageProvider<Path> {
        /**
         * Only forwards the call, so a null from the Java provider for a file without a package
         * statement passes through unchanged.
         */
        override suspend fun getPackageName(path: Path): String? = packageProvider.getPackageName(path)
    },
    packageCache, configuration.searchLimit,
) {
    /** [searchLimit]: how many directories a package search looks at. */
    data class Configuration(val searchLimit: Int = 50)
}
