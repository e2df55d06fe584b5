package ai.grazie.code.indexing.lang.shell

import kotlin.ranges.IntRange

/** Line-level helpers recognizing shell block openers and function headers. */
internal object ShellBlocks {
    fun opensBlock(line: String): Boolean = opener.containsMatchIn(line.trim())

    /** Cleaned scope label from an opener line, without trailing noise like `{` or `;`. */
    fun scopeName(line: String): String =
        whitespace.replace(openerSuffix.replace(line.trim(), ""), " ")

    /** Name range for a shell function header (`name() {` or `function name {`). */
    fun functionName(line: String): IntRange? =
        functionHeader.find(line)?.let { (it.groups[1] ?: it.groups[2])?.range }

    fun lineAt(text: CharSequence, start: Int): String =
        text.subSequence(start, text.lineEnd(start)).toString()

    /**
     * Lines ending in `in` or `else` also open blocks (e.g. `case $x in`), but openerSuffix leaves
     * those words in the label.
     */
    private val opener = Regex("""(\{|\(|\bthen|\bdo|\bin|\belse)$""")
    private val openerSuffix = Regex("""\s*;?\s*(\{|\(|\bthen|\bdo)$""")
    private val functionHeader = Regex("""^\s*(?:function\s+([A-Za-z_][\w:.-]*)|([A-Za-z_][\w:.-]*)\s*\(\s*\))""")
    private val whitespace = Regex("""\s+""")
}

/**
 * Returns length when no newline follows, so a last line without a trailing newline is still read
 * whole.
 */
internal fun CharSequence.lineEnd(from: Int): Int = indexOf('\n', from).let { if (it < 0) length else it }

@JvmName("lineEndOf")
internal fun lineEnd(text: CharSequence, from: Int): Int = text.lineEnd(from)
