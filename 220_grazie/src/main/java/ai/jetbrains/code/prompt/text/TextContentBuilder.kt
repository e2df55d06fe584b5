package ai.jetbrains.code.prompt.text

/**
 * Builds prompt text line by line: `+"line"` writes a line, [text] writes inline text, [newline] ends the line.
 */
@DslMarker
public annotation class TextDsl

@TextDsl
public open class TextContentBuilder {
    protected val content: StringBuilder = StringBuilder()

    private val isLineStart: Boolean get() = content.isEmpty() || content.endsWith('\n')

    /** Writes [text] where the caret stands, without a line break. */
    public open fun text(text: String) {
        content.append(text)
    }

    /** Writes [text] on a line of its own. */
    public fun textWithNewLine(text: String) {
        if (!isLineStart) newline()
        text(text)
        newline()
    }

    public operator fun String.unaryPlus() {
        textWithNewLine(this)
    }

    public fun newline() {
        content.append('\n')
    }

    /** A blank line. */
    public fun br() {
        if (!isLineStart) newline()
        newline()
    }

    /** Writes [text] as a quotation: each line starts with "> ". */
    public fun quote(text: String) {
        padding("> ") { +text }
    }

    /** Writes what [body] builds with every line prefixed by [prefix]. */
    public fun padding(prefix: String, body: TextContentBuilder.() -> Unit) {
        val inner = TextContentBuilder().apply(body).build()
        inner.lines().forEach { +"$prefix$it" }
    }

    /** The text written so far, without its final line break. */
    public open fun build(): String = content.toString().removeSuffix("\n")
}

/** Builds a text with [TextContentBuilder]. */
public fun text(body: TextContentBuilder.() -> Unit): String = TextContentBuilder().apply(body).build()

/** Writes a numbered list: each `+"item"` of [body] becomes "1. item", "2. item", ... */
public fun TextContentBuilder.numbered(body: TextContentBuilder.() -> Unit) {
    TextContentBuilder().apply(body).build().lines().filter { it.isNotEmpty() }
        .forEachIndexed { index, line -> +"${index + 1}. $line" }
}
