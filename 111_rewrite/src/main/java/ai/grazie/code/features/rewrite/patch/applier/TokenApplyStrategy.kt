package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch

/**
 * Finds a patch's original text in the content when it differs in letter case ([ignoreCase]) or in
 * the whitespace between its tokens ([ignoreWhitespace]), and replaces the first such place.
 */
class TokenApplyStrategy private constructor(
  private val ignoreCase: Boolean,
  private val ignoreWhitespace: Boolean,
) : FilePatchApplier() {
  override fun tryApply(content: String, patch: FilePatch): String? {
    if (patch.original.isBlank()) return null
    val range = find(content, patch.original) ?: return null
    // A match starts and ends at a token, so the replacement keeps the indentation around it.
    val replacement = if (ignoreWhitespace) patch.replacement.trimStart(' ', '\t').trimEnd() else patch.replacement
    return content.replaceRange(range, replacement)
  }

  private fun find(content: String, original: String): IntRange? {
    if (!ignoreWhitespace) {
      val start = content.indexOf(original, ignoreCase = ignoreCase)
      return if (start < 0) null else start until start + original.length
    }
    val wanted = tokens.findAll(original).map { it.value }.toList()
    val found = tokens.findAll(content).toList()
    for (start in 0..found.size - wanted.size) {
      if (wanted.indices.all { found[start + it].value.equals(wanted[it], ignoreCase) }) {
        return found[start].range.first..found[start + wanted.size - 1].range.last
      }
    }
    return null
  }

  companion object {
    private val tokens = Regex("""\S+""")

    val caseInsensitive = TokenApplyStrategy(ignoreCase = true, ignoreWhitespace = false)
    val whitespaceIgnoring = TokenApplyStrategy(ignoreCase = false, ignoreWhitespace = true)
    val caseInsensitiveAndWhitespaceIgnoring = TokenApplyStrategy(ignoreCase = true, ignoreWhitespace = true)
  }
}
