package ai.grazie.code.features.python.completion

import ai.grazie.code.files.model.Language
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on Python files and directories whose name matches the imported module name.
 *
 * @see PythonAiCompletionFeature.resolveImportSourceByFileSearch
 */
private class ResolveImportSourceByFileSearchFilter(
  private val source: Flow<File>,
  private val feature: PythonAiCompletionFeature,
  private val nameWithoutExtension: String
) : Flow<File> by source {
  override suspend fun collect(collector: FlowCollector<File>) {
    val filter = object : FlowCollector<File> {
      override suspend fun emit(value: File) {
        // The file check drops only the last extension, so "foo.py" compares as "foo". A directory
        // must equal the imported name exactly, and a file without a dot compares by its whole
        // name.
        feature.fileSystemProviderRead.name(value).let { name ->
          val languageFilterMatch = feature.fileSystemProviderSelect.isFile(value) &&
            (feature.languageProvider.language(value) == Language.Python) &&
            name.substringBeforeLast('.') == nameWithoutExtension
          // The directory check only runs when the file check did not match.
          val namespacePackageMatch = !languageFilterMatch &&
            feature.fileSystemProviderSelect.isDirectory(value) && name == nameWithoutExtension

          // The two checks exclude each other, so each source value is emitted at most once, in
          // source order.
          if (languageFilterMatch || namespacePackageMatch) collector.emit(value)
        }
      }
    }
    source.collect(filter)
  }
}
