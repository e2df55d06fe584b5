/*
 * Models edits to a file's text as a snippet replacement, a snippet deletion or a whole-content
 * rewrite. Each variant checks its own validity against blank text and a shared 10,000-character
 * limit.
 */
package ai.grazie.code.features.rewrite.patch

sealed interface FilePatch {
  /**
   * This default accepts any patch. All three variants override it.
   */
  fun isValid(): Boolean = true

  companion object {
    private const val GLOBAL_PATCH_LIMIT = 10_000
  }

  data class Replace(val original: String, val replacement: String) : FilePatch {
    override fun isValid(): Boolean {
      // A replacement identical to its original would be a no-op, so it is rejected.
      if (original == replacement) return false
      if (original.isBlank() || replacement.isBlank()) return false
      // The limit applies to each string separately: 10,000 characters pass and 10,001 fail.
      if (original.length > GLOBAL_PATCH_LIMIT || replacement.length > GLOBAL_PATCH_LIMIT) return false
      return true
    }
  }

  data class Delete(val original: String) : FilePatch {
    override fun isValid(): Boolean {
      if (original.isBlank()) return false
      if (original.length > GLOBAL_PATCH_LIMIT) return false
      return true
    }
  }

  data class Rewrite(val replacement: String) : FilePatch {
    override fun isValid(): Boolean {
      if (replacement.isBlank()) return false
      if (replacement.length > GLOBAL_PATCH_LIMIT) return false
      return true
    }
  }
}
