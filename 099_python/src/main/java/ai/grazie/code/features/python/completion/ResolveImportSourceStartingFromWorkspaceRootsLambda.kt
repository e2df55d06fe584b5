/*
 * Adapts feature.resolveImportSourceFrom into a suspending function from a File to a nullable
 * File, with the imported name held fixed.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.python.completion.providers.PythonImportsProvider

/**
 * Each invocation resolves the same stored iqn against whichever File it receives.
 */
private class ResolveImportSourceStartingFromWorkspaceRootsLambda(
  private val feature: PythonAiCompletionFeature,
  private val iqn: PythonImportsProvider.ImportedQualifiedName
) :
  suspend (File) -> File? {
  override suspend fun invoke(it: File): File? {
    return feature.resolveImportSourceFrom(it, iqn)
  }
}
