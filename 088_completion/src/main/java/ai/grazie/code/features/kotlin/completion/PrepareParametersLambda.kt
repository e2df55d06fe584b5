/*
 * Turns a path into its string form relative to root, or returns null when
 * fileSystemProviderSelect cannot relate the two.
 */
package ai.grazie.code.features.kotlin.completion

internal class PrepareParametersLambda(
  private val feature: KotlinAiCompletionFeature<*, *, *, *, *, *>,
  private val root: Any?,
) {
  suspend operator fun invoke(path: Any?) : String? {
    val relativePathToRoot = feature.fileSystemProviderSelect.relative(root, path) ?: return null
    return feature.fileSystemProviderSelect.toPathString(relativePathToRoot)
  }
}
