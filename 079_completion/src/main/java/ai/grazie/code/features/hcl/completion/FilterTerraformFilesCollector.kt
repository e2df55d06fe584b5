/*
 * Sits between a flow of paths and a downstream collector, forwarding a path only if it is a file,
 * its language is HCL and its name differs from the reference path's name; any other value is
 * dropped without emitting.
 */
package ai.grazie.code.features.hcl.completion

import ai.grazie.code.files.model.Language

import kotlinx.coroutines.flow.FlowCollector

// Passes on HCL files whose name differs from the name of [path].
internal class FilterTerraformFilesCollector<Path>(
  private val collector: FlowCollector<Path>,
  private val feature: HclAiCompletionFeature<Path, *, *>,
  private val path: Path,
) : FlowCollector<Path> {
  override suspend fun emit(value: Path) {
    if (!feature.fileSystemProviderSelect.isFile(value)) {
      return
    }

    val language = feature.languageProvider.language(value)
    // Checked by identity, so only the same HCL instance passes.
    if (language !== Language.HCL) {
      return
    }

    val name = feature.fileSystemProviderRead.name(value)
    if (name == feature.fileSystemProviderRead.name(path)) {
      return
    }

    collector.emit(value)
  }
}
