/*
 * Turns a glob into a regular expression once, when the pattern is built, and then matches whole
 * strings against it. [glob] wraps that match as a StringFilter for the traversal filters. The
 * glob is translated in one left-to-right pass. A count of open braces makes commas and closing
 * braces special only inside a group.
 */
package ai.grazie.code.files.model.filter

/**
 * A glob pattern: `*` matches any characters but `/`, `**` any characters, `**` followed by `/` any number of whole
 * folders (none too), `?` one character but `/`, `[...]` one character of a class and `{a,b}` one of the
 * alternatives. The whole string must match.
 */
class GlobPattern private constructor(val pattern: String, val caseSensitive: Boolean) {
    /**
     * The regex is compiled eagerly, so a pattern the regex engine rejects fails in compile rather
     * than on the first match.
     */
    private val regex: Regex = Regex(toRegex(pattern), if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))

    fun matches(value: String): Boolean = regex.matches(value)

    fun glob(): StringFilter = ::matches

    override fun toString(): String = pattern

    companion object {
        fun compile(pattern: String, caseSensitive: Boolean = true): GlobPattern = GlobPattern(pattern, caseSensitive)

        private fun toRegex(glob: String): String {
            val result = StringBuilder()
            var braces = 0
            // i walks the glob. Branches that consume more than one character move it forward
            // themselves, and the shared i++ at the end of the loop adds the last step.
            var i = 0
            while (i < glob.length) {
                when (val c = glob[i]) {
                    '*' -> if (glob.startsWith("**", i)) {
                        if (glob.startsWith("**/", i)) {
                            result.append("(?:.*/)?")
                            i += 2
                        } else {
                            result.append(".*")
                            // Together with the final i++, this skips both stars.
                            i++
                        }
                    } else {
                        result.append("[^/]*")
                    }
                    '?' -> result.append("[^/]")
                    '[' -> {
                        val end = glob.indexOf(']', i + 1)
                        // Without a closing `]`, the `[` is taken as a literal character.
                        if (end < 0) {
                            result.append("\\[")
                        } else {
                            // A leading `!` negates the class, so `[!a-c]` becomes `[^a-c]`.
                            // Backslashes are doubled so they stay literal, and i jumps to the
                            // `]`.
                            val body = glob.substring(i + 1, end).let { if (it.startsWith("!")) "^" + it.drop(1) else it }
                            result.append('[').append(body.replace("\\", "\\\\")).append(']')
                            i = end
                        }
                    }
                    '{' -> {
                        // Braces nest by counting, and inside them a comma becomes `|`:
                        // `*.{kt,java}` yields `[^/]*`, a quoted dot, then `(?:kt|java)`.
                        braces++
                        result.append("(?:")
                    }
                    '}' -> if (braces > 0) {
                        braces--
                        result.append(')')
                    } else {
                        // A `}` with no open brace is matched literally.
                        result.append("\\}")
                    }
                    ',' -> result.append(if (braces > 0) "|" else ",")
                    else -> result.append(Regex.escape(c.toString()))
                }
                i++
            }
            return result.toString()
        }
    }
}
