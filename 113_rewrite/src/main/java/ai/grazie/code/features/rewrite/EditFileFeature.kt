package ai.grazie.code.features.rewrite

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.llm.ApplyPatchesToTextFeature
import ai.grazie.code.features.rewrite.llm.GeneratePatchesForTextFeature
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class EditFileFeature<Path>(
  executor: CodePromptExecutor,
  private val fs: FileSystemProvider.ReadWrite<Path>
) : AiCodeFeature {
  private val patchesGenerate = GeneratePatchesForTextFeature(executor)
  private val patchesApply = ApplyPatchesToTextFeature(executor)

  suspend fun rewrite(path: Path, change: String, chunks: List<String>): String {
    // A missing file is treated as empty text; the write below then creates it with the result.
    val content = if (fs.exists(path)) {
      fs.read(path).decodeToString()
    } else "" // file doesn't exist, can be created with the final response-text

    val patches = patchesGenerate.generate(content, change, chunks)
    logger.info { "Generated patches ${patches.patches.size} for $change" }
    // With no patches nothing is written, so a missing path stays missing and an empty string is
    // returned.
    if (patches.patches.isEmpty()) {
      logger.info { "No patches were generated for $change, returning original content" }
      return content
    }
    val (updated, retained) = FilePatchApplier.apply(content, patches)
    if (retained.isEmpty()) {
      logger.info { "Patches ${patches.patches.size} for $change were applied automatically, no need to use LLM" }
      fs.write(path, updated.encodeToByteArray())
      return updated
    } else {
      logger.info { "Only ${patches.patches.size - retained.size} of ${patches.patches.size} patches for $change were applied automatically, falling back to LLM" }
      logger.debug { "Patches to be applied by LLM: $retained and all $patches" }
      // The LLM is given the partially patched text rather than the original, so it only has to
      // apply the retained patches.
      val modified = patchesApply.rewrite(updated, retained)
      fs.write(path, modified.encodeToByteArray())
      return modified
    }
  }

  companion object {
    private val logger = LoggerFactory.create(EditFileFeature::class)
  }
}
