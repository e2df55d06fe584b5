/*
 * Turns a value into a path string relative to an optional root directory, using the feature's
 * fileSystemProviderSelect for both the lookup and the conversion.
 */
package ai.grazie.code.features.javascript.completion

import ai.grazie.code.files.model.FileSystemProvider

private class JavaScriptAiCompletionFeaturePrepareParameters(
    private val feature: JavaScriptAiCompletionFeature,
    private val root: FileSystemProvider.Entry.Directory<*, *>?
) {
    /**
     * Returns null whenever relative returns null, and toPathString is then not called.
     */
    suspend operator fun invoke (value: Any?) =
        feature.fileSystemProviderSelect.relative(root, value)?.let { feature.fileSystemProviderSelect.toPathString(it) }
}
