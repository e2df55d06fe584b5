package ai.grazie.code.prompt.xml

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Builds XML-like prompt text: [tag] writes an element whose content is indented inside it.
 */
public open class XmlContentBuilder(private val indent: String = "  ") : TextContentBuilder() {
    public fun tag(name: String, attributes: LinkedHashMap<String, String> = linkedMapOf(), body: (XmlContentBuilder.() -> Unit)? = null) {
        val attrs = attributes.entries.joinToString("") { (key, value) -> " $key=\"${escape(value)}\"" }
        if (body == null) {
            +"<$name$attrs/>"
            return
        }
        +"<$name$attrs>"
        val inner = XmlContentBuilder(indent).apply(body).build()
        if (inner.isNotEmpty()) inner.lines().forEach { +"$indent$it" }
        +"</$name>"
    }

    public fun tag(name: String, vararg attributes: Pair<String, String>, body: (XmlContentBuilder.() -> Unit)? = null): Unit =
        tag(name, linkedMapOf(*attributes), body)

    private fun escape(value: String) = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
}

/** Builds an XML text. */
public fun xml(indent: String = "  ", body: XmlContentBuilder.() -> Unit): String = XmlContentBuilder(indent).apply(body).build()

/** Writes XML built by [body] into this text. */
public fun TextContentBuilder.xml(body: XmlContentBuilder.() -> Unit) {
    +XmlContentBuilder().apply(body).build()
}
