package ai.grazie.code.features.python.completion.importsDropping

import ai.grazie.code.features.common.cli.completion.splitting.Split

/** Drops Python imports that a split does not need once its suffix is gone. */
object PythonImportsDropper {
    private val importLine = Regex("""^[ \t]*import[ \t]+([^#\n(]+?)[ \t]*(?:#.*)?$""")
    private val fromImportLine = Regex("""^[ \t]*from[ \t]+\S+[ \t]+import[ \t]+([^#\n(]+?)[ \t]*(?:#.*)?$""")

    /**
     * Drops from the prefix each one-line import whose names are used in the suffix but nowhere else in the prefix or
     * in the middle. Star imports and imports of unused names stay.
     */
    fun dropExclusiveSuffixImports(split: Split): Split {
        val lines = split.parts.prefix.split('\n')
        val kept = lines.filterIndexed { index, line ->
            val names = importedNames(line) ?: return@filterIndexed true
            val elsewhere = (lines.filterIndexed { other, _ -> other != index } + split.parts.middle).joinToString("\n")
            !names.all { name -> !usesName(elsewhere, name) && usesName(split.parts.suffix, name) }
        }
        return split.copy(parts = split.parts.copy(prefix = kept.joinToString("\n")))
    }

    /** The names that an import line binds, null for other lines and star imports. */
    private fun importedNames(line: String): List<String>? {
        val (clause, isFrom) = fromImportLine.find(line)?.let { it.groupValues[1] to true }
            ?: importLine.find(line)?.let { it.groupValues[1] to false }
            ?: return null
        if (clause.trim() == "*") return null
        return clause.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { item ->
            val alias = item.substringAfter(" as ", "").trim()
            when {
                alias.isNotEmpty() -> alias
                isFrom -> item
                else -> item.substringBefore('.')
            }
        }
    }

    private fun usesName(text: String, name: String): Boolean = Regex("""(?<![\w.])${Regex.escape(name)}\b""").containsMatchIn(text)
}
