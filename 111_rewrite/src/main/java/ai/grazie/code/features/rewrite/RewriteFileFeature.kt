/*
 * Rewrites a file's text from a change description. It reads the current content, asks the LLM to
 * generate patches for it, applies as many as it can locally with FilePatchApplier, and sends only
 * the leftover patches back to the LLM. The final text is written to the same path and returned,
 * except when no patches come back, in which case nothing is written.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.llm.ApplyPatchesToTextFeature
import ai.grazie.code.features.rewrite.llm.GeneratePatchesForTextFeature
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

public class RewriteFileFeature<Path>(
    executor: CodePromptExecutor,
    private val fs: FileSystemProvider.ReadWrite<Path>
) : AiCodeFeature {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(RewriteFileFeature::class)
    }

    private val patchesGenerate = GeneratePatchesForTextFeature(executor)
    private val patchesApply = ApplyPatchesToTextFeature(executor)

    public suspend fun rewrite(path: Path, description: String, context: String): String {
        // A missing file is treated as empty text, so the patches are generated against nothing.
        val content = if (fs.exists(path)) {
            fs.read(path).decodeToString()
        } else {
            ""
        }

        val patches = patchesGenerate.generate(content, description, context)
        logger.info { "Generated patches ${patches.size} for $description" }

        if (patches.isEmpty()) {
            logger.info { "No patches were generated for $description, returning original content" }
            // This returns without writing, so a missing file stays missing.
            return content
        }

        // Here updated already holds every placed patch, and retained lists the ones
        // FilePatchApplier could not place.
        val (updated, retained) = FilePatchApplier.apply(content, patches)

        if (retained.isEmpty()) {
            logger.info { "Patches ${patches.size} for $description were applied automatically, no need to use LLM" }

            fs.write(path, updated.encodeToByteArray())
            return updated
        }

        // For example, with 5 patches and 2 retained, this logs "Only 3 of 5".
        logger.info { "Only ${patches.size - retained.size} of ${patches.size} patches for $description were applied automatically, falling back to LLM" }
        logger.debug { "Patches to be applied by LLM: $retained and all $patches" }

        // Only the retained patches are sent, and they are applied on top of the partly patched
        // text, so the local patches are not applied twice.
        val modified = patchesApply.rewrite(updated, retained)
        fs.write(path, modified.encodeToByteArray())
        return modified
    }
}
