/*
 * The first applier tried. A rewrite returns its replacement as the new content. Otherwise every
 * exact occurrence of the original is replaced, and null means there was no match.
 */
package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch

data object DirectApplyStrategy : FilePatchApplier() {
  override fun tryApply(content: String, patch: FilePatch): String? {
    return when {
      patch.isRewrite -> patch.replacement
      patch.original.isNotEmpty() && patch.original in content -> content.replace(patch.original, patch.replacement)
      else -> null
    }
  }
}
