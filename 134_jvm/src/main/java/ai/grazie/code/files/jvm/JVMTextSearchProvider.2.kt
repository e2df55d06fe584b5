/*
 * Searches text files under workspace paths line by line and streams the matches as flows. It
 * comes in a plain-query flavour and a regex flavour that share one traversal. Both build a cold
 * flow whose collector goes to the shared recursive walker. The walker counts visited entries
 * against preFilterLimit, reads each file that looks like text and passes every line to the
 * flavour's matcher lambda. searchEverywhere merges one recursive walk per root, so each root gets
 * its own limit and matches from different roots may interleave.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileFilter
import ai.grazie.code.files.model.TextMatch
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow

class JVMTextSearchProvider {
  companion object {
    // Returns the number of files traversed under the given path, stopping once preFilterLimit is reached.
    private suspend fun searchIn(
      flow: FlowCollector<TextMatch<Path>>,
      path: Path,
      recursive: Boolean,
      filter: FileFilter<Path>,
      preFilterLimit: Int,
      filesTraversed: Int = 0,
      ignoreExcluded: Boolean = false,
      matcher: (Path, String, Int) -> Sequence<TextMatch<Path>>
    ): Int {
      // A hidden path returns 0, so it does not use up any of the limit.
      if (filter.hide(path)) return 0
      // Gives a suspension point for each entry, so cancelling the collector stops the walk.
      yield()
      if (filesTraversed >= preFilterLimit) return 0
      // The path itself counts as one, whether it is a file or a directory.
      var filesTraversedLocally = 1
      when {
        Files.isRegularFile(path) -> searchInFile(flow, path, matcher)
        Files.isDirectory(path) -> {
          JVMFileSystemProvider.Select
            .list(path)
            .filter { Files.isRegularFile(it) || recursive }
            .filter { ignoreExcluded || filter.show(it) }
            .forEach {
              // Example with a limit of 3 and a directory holding files a, b and c: the directory
              // counts 1, a makes 2 and b makes 3, so c is skipped. This check skips each
              // remaining child rather than breaking out of the loop.
              if (filesTraversed + filesTraversedLocally >= preFilterLimit) return@forEach
              filesTraversedLocally += searchIn(
                flow,
                it,
                recursive,
                filter,
                preFilterLimit,
                filesTraversed + filesTraversedLocally,
                ignoreExcluded,
                matcher
              )
            }
        }
      }
      return filesTraversedLocally
    }

    private suspend fun searchInFile(
      flow: FlowCollector<TextMatch<Path>>,
      path: Path,
      matcher: (Path, String, Int) -> Sequence<TextMatch<Path>>
    ) {
      if (!JVMFileSystemProvider.isFileHeadTextBased(path)) return
      Files.newInputStream(path).bufferedReader().use { reader ->
        reader.lineSequence()
          .withIndex()
          .forEach {
            // Line indices are zero-based, and each match is emitted as soon as it is found,
            // before the rest of the file is read.
            matcher.invoke(path, it.value, it.index).forEach { m -> flow.emit(m) }
          }
      }
    }
  }

  class Plain(
    private val roots: List<Path>,
    private val filter: FileFilter<Path>,
    private val preFilterLimit: Int = 1000
  ) : TextSearchProvider.Plain<Path> {
    companion object {
      operator fun invoke(
        workspaceProvider: WorkspaceProvider<Path>,
        preFilterLimit: Int = 1000
      ) =
        runBlocking {
          val roots = workspaceProvider.getRoots()
          val filter = workspaceProvider.getFilter()
          Plain(roots, filter, preFilterLimit)
        }
    }

    override suspend fun searchIn(path: Path, query: String, recursive: Boolean): Flow<TextMatch<Path>> = flow {
      // Each call starts counting from 0, and every line goes with its index and the query to the
      // four-argument searchIn, whose matches are emitted.
      searchIn(this, path, recursive, filter, preFilterLimit, 0) { p, line, i ->
        searchIn(p, line, query, i)
      }
    }

    override suspend fun searchEverywhere(query: String): Flow<TextMatch<Path>> =
      roots.asFlow()
        .flatMapMerge { searchIn(it, query, true) }

  }

  class Regex(
    private val roots: List<Path>,
    private val filter: FileFilter<Path>,
    private val preFilterLimit: Int = 1000
  ) : TextSearchProvider.Regex<Path> {
    companion object {
      operator fun invoke(
        workspaceProvider: WorkspaceProvider<Path>,
        preFilterLimit: Int = 1000
      ) =
        runBlocking {
          val roots = workspaceProvider.getRoots()
          val filter = workspaceProvider.getFilter()
          Regex(roots, filter, preFilterLimit)
        }
    }

    override suspend fun searchIn(path: Path, regex: kotlin.text.Regex, recursive: Boolean): Flow<TextMatch<Path>> = flow {
      // Runs the same walk as Plain, but passes the regex to the per-line match.
      searchIn(this, path, recursive, filter, preFilterLimit, 0) { p, line, i ->
        searchIn(p, line, regex, i)
      }
    }

    override suspend fun searchEverywhere(regex: kotlin.text.Regex): Flow<TextMatch<Path>> =
      roots.asFlow()
        .flatMapMerge { searchIn(it, regex, true) }
  }
}
