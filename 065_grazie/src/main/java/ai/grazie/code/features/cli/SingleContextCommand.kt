/*
 * Collects context for one caret position. The command reads the file at --path and cuts its text
 * at the caret into a before part and an after part, with an empty middle. It writes that as the
 * only split into a temporary JSONL file. It then passes that file, the parsed options and the
 * language given at construction to collectContexts. The temporary file is deleted whether or not
 * collection succeeds.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.types.boolean
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.io.path.readText

internal class SingleContextCommand(private val language: Language) :
  CliktCommand(help = "Collect context for the specified place", name = "single-context") {
  val inputDirectory by option("-i", "--input-directory", help = "Input directory")
    .path(mustExist = true, canBeFile = false)
    .required()
  val outputFile by option("-o", "--output-file", help = "Output file")
    .path(canBeDir = false)
    .required()
  /**
   * Strategies are looked up by language, and getValue throws if the language has no entry.
   * associateBy keeps the last strategy when two share a name, and the resulting names become the
   * allowed values of --strategy below.
   */
  private val availableStrategies = contextCollectionStrategies.getValue(language).associateBy { it.name }
  val strategy by option(
    "-s",
    "--strategy",
    help = "Context collection strategy",
    helpTags = availableStrategies.mapValues { it.value.description },
  )
    .choice(*availableStrategies.keys.toTypedArray())
    .required()
  val path by option("-p", "--path", help = "Absolute path to a file")
    .path(mustExist = true, canBeDir = false, mustBeReadable = true)
    .required()
  /**
   * Only negative values are rejected here. An offset beyond the file's text length passes this
   * check and then fails in substring.
   */
  val offset by option("-c", "--caret", help = "Caret offset")
    .int()
    .required()
    .check("must be >= 0") { it >= 0 }
  val sortContext by option("-S", "--sort-context", help = "Sort contexts")
    .boolean()
    .default(false)
  val contentLengthLimit by option(
    "--content-length-limit",
    help =
      "Sum of contexts' content lengths will be less than the provided value. Any negative value means no limit.",
  ).int().default(-1)
  val filesNumberLimit by option("--max-files", help = "Max number of files in context")
    .int()
    .default(10)
  val editorActivityMockDataDir by option(
    "--editor-activity-dir",
    help = "Editor Activity mock data directory",
  ).path(mustExist = true, canBeFile = false)
  val prebuiltIndexFile by option("--index-file", help = "Prebuilt index to speed up context collection")
    .path(mustExist = true, canBeDir = false, mustBeReadable = true)

  /**
   * runBlocking lets Clikt's synchronous run() wait until the collection code has finished.
   */
  override fun run() = runBlocking {
    val tmp = Files.createTempFile("split", "jsonl")
    try {
    val directory = inputDirectory

    // A single split of the file at the caret offset, with an empty middle part
    writeSplits(
      directory,
      tmp,
      sequenceOf(
        Split(
          this@SingleContextCommand.path, SplittingStrategy.Unknown.id, SplittingEndStrategy.Immediate, run {
          val text = this@SingleContextCommand.path.readText()
          // For the text "abcdef" and offset 2, before is "ab" and after is "cdef".
          val before = text.substring(0, offset)
          val after = text.substring(offset)
          Split.Parts(before, middle = "", after)
        }
        )
      )
    )
    collectContexts(
      language,
      directory,
      outputFile,
      strategy,
      tmp,
      sortContext,
      contentLengthLimit,
      filesNumberLimit,
      editorActivityMockDataDir,
      prebuiltIndexFile,
      emptyMap(),
    )
    } finally {
      // This runs in finally so the temporary split file is removed even when reading, splitting
      // or collection throws.
      Files.deleteIfExists(tmp)
    }
  }
}
