package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.isBlankIgnoreSpec
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.jgit.ignore.IgnoreNode
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Hierarchical `.gitignore`-style filtering for index roots.
 * Patterns behave like git's: a directory's patterns cover paths under that
 * directory, and a deeper directory's spec is consulted first, so its negations
 * (`!keep.txt`, `!pkg/`) can re-include paths broader patterns ignore.
 */
class HierarchicalIgnoreFilter(
  private val projectRoot: Path,
  private val fileName: String = ".jbcontextignore",
  private val readSpec: suspend (Path) -> String?,
) {
  private sealed interface Spec {
    data object None : Spec
    data object ExcludeAll : Spec
    data class Patterns(val node: IgnoreNode) : Spec
  }

  private val specsByDir = ConcurrentHashMap<Path, Spec>()
  private val ignoredDirs = ConcurrentHashMap<Path, Boolean>()
  private val specsLock = Mutex()

  suspend fun isIgnored(path: Path, isDirectory: Boolean): Boolean {
    // The root itself and paths outside it are never ignored, and the walk upward never reads
    // specs above the root.
    if (path == projectRoot || !path.startsWith(projectRoot)) return false
    if (isDirectory) return isIgnoredDir(path)
    // Decide the file by the specs of its parent directory and above …
    if (matchesSpecs(path, isDirectory = false)) return true
    // … and let containment follow the strict ancestor directories.
    val parent = path.parent ?: return false
    return isIgnoredDir(parent)
  }

  private suspend fun isIgnoredDir(dir: Path): Boolean {
    if (dir == projectRoot || !dir.startsWith(projectRoot)) return false
    // Results are cached per directory for this filter's lifetime, so a spec is consulted once per
    // directory.
    ignoredDirs[dir]?.let { return it }
    val spec = specFor(dir)
    val ignored = when {
      spec == Spec.ExcludeAll -> true
      matchesSpecs(dir, isDirectory = true) -> true
      else -> {
        val parent = dir.parent ?: return false
        // Containment wins: anything under an ignored directory stays ignored, even if a deeper
        // spec re-includes it, as in git.
        isIgnoredDir(parent)
      }
    }
    ignoredDirs[dir] = ignored
    return ignored
  }

  /**
   * True if a spec in [path]'s parent or one of its ancestors up to the project root ignores
   * or excludes it. `NOT_IGNORED` in a deeper spec stops the search: it explicitly re-includes
   * the path, so broader ancestor patterns must not override it (git semantics).
   */
  private suspend fun matchesSpecs(path: Path, isDirectory: Boolean): Boolean {
    var dir = path.parent ?: return false
    while (true) {
      when (val spec = specFor(dir)) {
        Spec.ExcludeAll -> return true
        is Spec.Patterns -> when (spec.node.isIgnored(dir.relativize(path).invariantSeparatorsPathString, isDirectory)) {
          IgnoreNode.MatchResult.IGNORED -> return true
          IgnoreNode.MatchResult.NOT_IGNORED -> return false
          else -> Unit // spec has no opinion; a broader spec may still ignore the path
        }
        Spec.None -> Unit
      }
      if (dir == projectRoot) return false
      dir = dir.parent ?: return false
    }
  }

  private suspend fun specFor(dir: Path): Spec {
    // Lock-free fast path; the re-check under the lock makes each directory's spec file load only
    // once.
    specsByDir[dir]?.let { return it }
    return specsLock.withLock {
      specsByDir[dir] ?: loadSpec(dir).also { specsByDir[dir] = it }
    }
  }

  private suspend fun loadSpec(dir: Path): Spec {
    val specPath = dir.resolve(fileName)
    val content = try {
      readSpec(specPath)
    }
    catch (e: Exception) {
      logger.warn { "Failed to read $specPath, ignoring it: ${e.message}" }
      null
    } ?: return Spec.None
    // Oversized content or NUL bytes can't be a pattern list.
    if (content.length > MAX_SPEC_LENGTH || '\u0000' in content) {
      logger.warn { "Ignoring $specPath: ${content.length} chars, not a usable pattern list" }
      return Spec.None
    }
    // A blank spec excludes everything under its directory and the directory itself.
    if (isBlankIgnoreSpec(content)) return Spec.ExcludeAll
    return try {
      Spec.Patterns(IgnoreNode().also { node -> content.byteInputStream().use { node.parse(it) } })
    }
    catch (e: Exception) {
      logger.warn { "Failed to parse $specPath, ignoring it: ${e.message}" }
      Spec.None
    }
  }

  companion object {
    private val logger = KotlinLogging.logger {}

    /**
     * 1 shl 20 = 1,048,576 chars.
     */
    private const val MAX_SPEC_LENGTH = 1 shl 20
  }
}
