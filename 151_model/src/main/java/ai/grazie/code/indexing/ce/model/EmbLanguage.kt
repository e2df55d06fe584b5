/*
 * Defines the language identifiers used by the indexing model, all kept in one shared registry.
 * Every constant is built through createLanguage, which adds it to an insertion-ordered set and
 * rejects duplicates. findByNameOrUnknown looks names up in that set.
 */
package ai.grazie.code.indexing.ce.model

interface EmbLanguage {
    val name: String

    companion object {
        /**
         * This must stay above the constants, because companion properties initialize from top to
         * bottom. If it moved below them, each createLanguage call would meet an uninitialized
         * set.
         */
        private val registeredLanguages = linkedSetOf<EmbLanguage>()
        /**
         * Equality comes from the data class, so it is by name. A second createLanguage("Kotlin")
         * therefore equals the existing entry, add returns false, and require throws
         * IllegalArgumentException.
         */
        private data class LanguageImpl(override val name: String) : EmbLanguage {
            override fun toString() = name
        }

        val C: EmbLanguage = createLanguage("C")
        val CPP: EmbLanguage = createLanguage("C++")
        val CSS: EmbLanguage = createLanguage("CSS")
        val CSharp: EmbLanguage = createLanguage("C#")
        val Go: EmbLanguage = createLanguage("Go")
        val Groovy: EmbLanguage = createLanguage("Groovy")
        val HCL: EmbLanguage = createLanguage("HCL")
        val HTML: EmbLanguage = createLanguage("HTML")
        val JSON: EmbLanguage = createLanguage("JSON")
        val Java: EmbLanguage = createLanguage("Java")
        val JavaScript: EmbLanguage = createLanguage("JavaScript")
        val Jupyter: EmbLanguage = createLanguage("Jupyter")
        val Kotlin: EmbLanguage = createLanguage("Kotlin")
        val KotlinScript: EmbLanguage = createLanguage("KotlinScript")
        val Markdown: EmbLanguage = createLanguage("Markdown")
        val PHP: EmbLanguage = createLanguage("PHP")
        val Python: EmbLanguage = createLanguage("Python")
        val Ruby: EmbLanguage = createLanguage("Ruby")
        val Rust: EmbLanguage = createLanguage("Rust")
        val Scala: EmbLanguage = createLanguage("Scala")
        val Shell: EmbLanguage = createLanguage("Shell")
        val Swift: EmbLanguage = createLanguage("Swift")
        val TOML: EmbLanguage = createLanguage("TOML")
        val TypeScript: EmbLanguage = createLanguage("TypeScript")
        val XML: EmbLanguage = createLanguage("XML")
        val YAML: EmbLanguage = createLanguage("YAML")

        /**
         * Unknown is registered like the others, so findByNameOrUnknown("Unknown") returns this
         * same instance.
         */
        val Unknown: EmbLanguage = createLanguage("Unknown")

        /**
         * This is public, so callers can register extra languages at runtime, and
         * findByNameOrUnknown can then find them.
         */
        fun createLanguage(name: String): EmbLanguage =
            LanguageImpl(name).also {
                require(registeredLanguages.add(it)) { "Language $it is already registered" }
            }

        /**
         * The search scans the set in order and matches names exactly, including case. For
         * example, "kotlin" does not match Kotlin and yields Unknown.
         */
        fun findByNameOrUnknown(name: String): EmbLanguage =
            registeredLanguages.find {
                it.name == name
            } ?: Unknown
    }
}
