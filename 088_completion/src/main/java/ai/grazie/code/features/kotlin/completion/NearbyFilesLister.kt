package ai.grazie.code.features.kotlin.completion

private class NearbyFilesLister(
  private val feature: KotlinAiCompletionFeature,
) {
  /**
   * Lists only files in KotlinAiCompletionFeature.kotlinLanguages; each file comes paired with an
   * Int.
   */
  suspend operator fun invoke(dir: FileAddress): Sequence<Pair<FileAddress, Int>> =
    feature.fileContextCollectorHelper
      .listDirectoryFiles(dir = dir, languages = KotlinAiCompletionFeature.kotlinLanguages)
}
