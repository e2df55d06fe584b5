/*
 * Maps one import group, a package path with its imported names, to a flow of files that declare
 * any of those names. Package directories for the path are capped by count and by timeout. Each
 * directory is searched concurrently with one regex, and the merged hits are deduplicated by path
 * before three filters narrow them.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.TextSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.take

private class ImportedFilesMapper(
  private val feature: KotlinAiCompletionFeature,
  private val fileAddress: FileAddress,
) {
  suspend operator fun invoke(entry: Map.Entry<String, List<String>>): Flow<FileAddress> {
    val (packagePath, declarationNames) = entry
    // One name is used as is, while several become a non-capturing group, e.g. Foo and Bar give
    // (?:Foo|Bar), so the trailing \b applies to every name.
    val declarationNamesPattern = if (declarationNames.size == 1) {
      declarationNames.single()
    }
    else {
      declarationNames.joinToString(separator = "|", prefix = "(?:", postfix = ")")
    }
    // Matches a top-level declaration of any of the imported names
    val anyDeclarationPattern = Regex("""\b(?:class|interface|object|typealias)\s+$declarationNamesPattern\b""")
    return with(TextSearchProvider) {
      feature
        .findPackageDirs(fileAddress = fileAddress, packagePath = packagePath)
        .take(feature.searchEverywhereLimit)
        .takeUntilTimeout(timeout = feature.searchEverywhereTimeout)
        .flatMapMerge { (dir: FileAddress, _: Int) -> lookForAnyDeclarationOfAll(anyDeclarationPattern, dir, feature.searchEverywhereLimit) }
        .distinctPaths()
    }
      .filterNearby(fileAddress = fileAddress)
      .filterFilesWithRealDefinitions()
      .filterFilesInTheSamePackage(packagePath = packagePath)
  }
}
