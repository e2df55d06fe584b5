/*
 * Lists one directory's files, limited to the feature's Kotlin languages, by delegating to the
 * file context collector helper.
 */
package ai.grazie.code.features.kotlin.completion

private class NearbyFilesLister<Path>(
  private val feature: KotlinAiCompletionFeature<Path, *>,
) {
  suspend operator fun invoke(dir: Path): Sequence<Pair<Path, Int>> =
    feature.fileContextCollectorHelper
      .listDirectoryFiles(dir = dir, languages = KotlinAiCompletionFeature.kotlinLanguages)
}
