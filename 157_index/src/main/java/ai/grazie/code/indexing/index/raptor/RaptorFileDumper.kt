/*
 * Writes each summarised file's answer and the prompt behind it to markdown files under dumpDir,
 * mirroring the file's path relative to root. When disabled, nothing is created and writeFile
 * returns at once; when enabled, the constructor creates dumpDir.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.AnswerWithPrompt
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class RaptorFileDumper(
    val enabled: Boolean = false,
    val root: Path,
    val dumpDir: Path,
) {
    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }

    init {
        if (enabled) {
            logger.info { "Dumping raptor files to $dumpDir" }
            dumpDir.createDirectories()
        }
    }

    fun writeFile(path: String, content: AnswerWithPrompt, suffix: String? = null) {
        if (!enabled) return

        // Strips the normalised root and the leading separator, so with root "/proj" the path
        // "/proj/src/A.kt" becomes "src/A.kt".
        val normalizedPath = Paths.get(path).normalize()
            .toString()
            .removePrefix(root.normalize().toString())
            .removePrefix(File.separator)

        // With suffix "-x", this gives dumpDir/src/A.kt-x.md, and the prompt goes to
        // A.kt-x-prompt.md beside it.
        val newFilePath = dumpDir.resolve(normalizedPath)
            .resolveSibling(File(normalizedPath).name + (suffix ?: "") + ".md")

        // Both output files share this parent, so one call covers both.
        newFilePath.parent.createDirectories()

        logger.info { "Writing file to $newFilePath" }

        val newPromptFilePath = dumpDir.resolve(normalizedPath)
            .resolveSibling(File(normalizedPath).name + (suffix ?: "") + "-prompt.md")

        logger.info { "Writing prompt to $newPromptFilePath" }

        // writeText replaces any earlier dump for the same path and suffix; the appends then add
        // the separator and the body.
        newPromptFilePath.writeText(content.promptType)
        newPromptFilePath.appendText("\n===\n")
        newPromptFilePath.appendText(content.promptText)

        newFilePath.writeText(normalizedPath)
        newFilePath.appendText("\n===\n")
        newFilePath.appendText(content.answer)
    }
}
