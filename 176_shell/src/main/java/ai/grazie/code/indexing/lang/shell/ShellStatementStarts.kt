package ai.grazie.code.indexing.lang.shell

/**
 * Finds the lines of a shell source that begin a new statement. A line counts only when it is not inside a quote,
 * does not follow a `\`-continued line or a comment line, and does not open with a closing keyword or bracket.
 * Heredoc bodies are skipped.
 */
object ShellStatementStarts {
    /** Lines that open with one of these close or continue an enclosing construct rather than start a statement. */
    private val closer = Regex("""^(}|\)|;;|(fi|done|esac|else|elif|then|do|in)\b)""")

    fun find(text: CharSequence): List<StatementStart> {
        val starts = mutableListOf<StatementStart>()
        var heredoc: Heredoc? = null
        var singleQuote = false
        var doubleQuote = false
        var continued = false
        var prevComment = false
        var offset = 0
        while (offset <= text.length) {
            val end = lineEnd(text, offset)
            val line = text.subSequence(offset, end).toString().removeSuffix("\r")
            val hereDoc = heredoc

            if (hereDoc != null) {
                if (hereDoc.isEnd(line)) heredoc = null
            } else {
                val trimmed = line.trimStart().toString()
                val comment = trimmed.startsWith("#")

                val mayStart = !singleQuote && !doubleQuote && !continued
                if (mayStart && offset > 0 && trimmed.isNotEmpty() && !closer.containsMatchIn(trimmed) && !prevComment) {
                    starts += StatementStart(offset = offset, indent = line.length - trimmed.length)
                }
                prevComment = comment && mayStart
                val scanned = scanLine(line, singleQuote = singleQuote, doubleQuote = doubleQuote)
                singleQuote = scanned.singleQuote
                doubleQuote = scanned.doubleQuote
                continued = scanned.continued
                heredoc = scanned.heredoc
            }

            offset = end + 1
        }
        return starts
    }

    /** A heredoc operator (`<<` or `<<-`) with its optionally quoted or escaped marker word. */
    private val heredocMarker = Regex("""<<(-?)\s*\\?(['"]?)([A-Za-z_][\w-]*)\2""")

    /** An opened heredoc that continues onto the following lines. [stripsTabs] is the `<<-` leading-tab trimming. */
    private class Heredoc(val marker: String, val stripsTabs: Boolean) {
        fun isEnd(line: String): Boolean {
            val end = if (stripsTabs) line.trimStart('\t') else line
            return end == marker
        }
    }

    /** The quote / heredoc / continuation state left open by this line, and the line's first heredoc marker. */
    private class LineScan(
        val singleQuote: Boolean,
        val doubleQuote: Boolean,
        val continued: Boolean,
        val heredoc: Heredoc?,
    )

    private fun scanLine(line: String, singleQuote: Boolean, doubleQuote: Boolean): LineScan {
        var single = singleQuote
        var double = doubleQuote
        var heredoc: Heredoc? = null
        var arithmetic = 0
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                single -> if (c == '\'') single = false
                c == '\\' -> if (i == line.lastIndex) return LineScan(single, double, continued = true, heredoc = heredoc) else i++
                double -> if (c == '"') double = false

                // A comment covers the rest of its line; `#` anywhere else is part of a word or expansion.
                c == '#' && (i == 0 || line[i - 1].isWhitespace()) -> break
                c == '\'' -> single = true
                c == '"' -> double = true
                line.startsWith("((", i) -> { arithmetic++; i++ }
                line.startsWith("))", i) && arithmetic > 0 -> { arithmetic--; i++ }
                heredoc == null && c == '<' -> {

                    // A heredoc marker, but not a `<<<` here-string (operator, no newline-terminated body).
                    if (arithmetic == 0 && line.startsWith("<<", i) && line.getOrNull(i + 2) != '<' && line.getOrNull(i - 1) != '<') {
                        heredoc = heredocMarker.matchAt(line, i)?.let { Heredoc(marker = it.groupValues[3], stripsTabs = it.groupValues[1] == "-") }
                    }
                }
            }
            i++
        }
        return LineScan(single, double, continued = false, heredoc = heredoc)
    }
}
