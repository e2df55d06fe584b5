package ai.grazie.code.prompt.markdown

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Builds Markdown: headers, lists, code blocks, quotes and formatted lines on top of [TextContentBuilder].
 */
public open class MarkdownContentBuilder : TextContentBuilder() {
    /** Builds one line from inline parts: `bold("a").space().code("b")`. */
    public class LineContext {
        private val parts = StringBuilder()

        public fun text(text: String): LineContext = apply { parts.append(text) }
        public fun space(): LineContext = text(" ")
        public fun bold(text: String): LineContext = text("**$text**")
        public fun italic(text: String): LineContext = text("*$text*")
        public fun code(text: String): LineContext = text("`$text`")
        public fun link(text: String, url: String): LineContext = text("[$text]($url)")

        internal fun build(): String = parts.toString()
    }

    /** A list whose items are written by [item]. */
    public class ListContext(private val bullet: (Int) -> String) {
        internal val items: MutableList<String> = mutableListOf()

        public fun item(text: String) {
            items += "${bullet(items.size)}$text"
        }

        public operator fun String.unaryPlus(): Unit = item(this)
        /** An item of [text] followed by nested content. */
        public fun item(text: String, body: MarkdownContentBuilder.() -> Unit): Unit = item { +text; body() }

        /** An item with nested content, indented under its bullet. */
        public fun item(body: MarkdownContentBuilder.() -> Unit) {
            val lines = MarkdownContentBuilder().apply(body).build().lines()
            val prefix = bullet(items.size)
            items += (listOf(prefix + lines.first()) + lines.drop(1).map { " ".repeat(prefix.length) + it })
                .joinToString("\n")
        }
    }

    public fun header(level: Int, text: String) {
        if (content.isNotEmpty()) br()
        +"${"#".repeat(level)} $text"
    }

    public fun h1(text: String): Unit = header(1, text)
    public fun h2(text: String): Unit = header(2, text)
    public fun h3(text: String): Unit = header(3, text)
    public fun h4(text: String): Unit = header(4, text)
    public fun h5(text: String): Unit = header(5, text)
    public fun h6(text: String): Unit = header(6, text)

    /** Inline bold text. */
    public fun bold(text: String): Unit = text("**$text**")

    /** Inline code. */
    public fun code(text: String): Unit = text("`$text`")

    /** Writes one line made of inline parts. */
    public fun line(body: LineContext.() -> Unit) {
        +LineContext().apply(body).build()
    }

    public fun bulleted(body: ListContext.() -> Unit) {
        ListContext { "- " }.apply(body).items.forEach { +it }
    }

    public fun numbered(body: ListContext.() -> Unit) {
        ListContext { "${it + 1}. " }.apply(body).items.forEach { +it }
    }

    public fun codeblock(code: String, language: String = "") {
        +"```$language"
        +code
        +"```"
    }

    public fun blockquote(text: String) {
        text.lines().forEach { +"> $it" }
    }

    public fun hr() {
        +"---"
    }
}

/** Builds a Markdown text. */
public fun markdown(body: MarkdownContentBuilder.() -> Unit): String = MarkdownContentBuilder().apply(body).build()

/** Writes Markdown built by [body] into this text. */
public fun TextContentBuilder.markdown(body: MarkdownContentBuilder.() -> Unit) {
    +MarkdownContentBuilder().apply(body).build()
}
