/*
 * Applies patches to text in sequence, trying each strategy until one returns non-null. It returns
 * the final text with the patches that were invalid or matched nowhere.
 */
package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch

sealed class FilePatchApplier {
  abstract fun tryApply(content: String, patch: FilePatch) : String?

  companion object {
    // Exact matching is tried first because apply stops at the first strategy that succeeds.
    fun all(): List<FilePatchApplier> = listOf(
      DirectApplyStrategy,
      TokenApplyStrategy.caseInsensitive,
      TokenApplyStrategy.whitespaceIgnoring,
      TokenApplyStrategy.caseInsensitiveAndWhitespaceIgnoring
    )

    // Re-indents every non-blank line after the first with the indent of the first non-blank original line.
    fun fixIndentation(originalContent: String, updatedContent: String): String {
      val originalIndent = originalContent.lineSequence().firstOrNull { it.isNotBlank() }
        ?.takeWhile { it.isWhitespace() } ?: ""

      // For example, if the first non-blank original line starts with four spaces, lines "a" and "
      // b" become "a" and "    b".
      return updatedContent.lineSequence().mapIndexed { index, line ->
        if (index == 0 || line.isBlank()) line else originalIndent + line.trimStart()
      }.joinToString(separator = "\n")
    }

    fun apply(content: String, patches: List<FilePatch>): Pair<String, List<FilePatch>> {
      var updated = content
      // Invalid patches are never tried and come first in the returned list.
      val retainedPatches = patches.filter { !it.isValid }.toMutableList()
      val matchers = all()

      for (patch in patches.filter { it.isValid }) {
        var isApplied = false
        for (matcher in matchers) {
          // Each patch sees the text left by earlier patches, so patch order affects which ones
          // match.
          val result = matcher.tryApply(updated, patch)
          if (result != null) {
            updated = result
            isApplied = true
            break
          }
        }
        if (!isApplied) {
          retainedPatches += patch
        }
      }

      return updated to retainedPatches
    }
  }
}
