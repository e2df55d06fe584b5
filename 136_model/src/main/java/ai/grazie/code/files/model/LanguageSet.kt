/*
 * Wraps a set of languages with a membership test. Any holds an empty set but accepts every
 * language. Completion.Jet keeps preset sets, several of which pair related languages.
 */
package ai.grazie.code.files.model

/** A set of languages that a feature supports; [Any] holds every language. */
open class LanguageSet(val languages: Set<Language>) {
    open operator fun contains(language: Language): Boolean = language in languages

    /**
     * The class check keeps Any unequal to LanguageSet.of(), although both hold an empty set.
     */
    override fun equals(other: kotlin.Any?): Boolean = other is LanguageSet && other.javaClass == javaClass && other.languages == languages
    override fun hashCode(): Int = languages.hashCode()
    override fun toString(): String = languages.joinToString(prefix = "LanguageSet(", postfix = ")")

    /**
     * Since languages is empty, it cannot be used to list what Any accepts. Only contains answers
     * for it.
     */
    object Any : LanguageSet(emptySet()) {
        override fun contains(language: Language): Boolean = true
        override fun toString(): String = "LanguageSet.Any"
    }

    /** The languages that the completion models serve. */
    object Completion {
        object Jet {
            /**
             * Files typed C are served with C++.
             */
            val CPP = of(Language.C, Language.CPP)
            val CSharp = of(Language.CSharp)
            val CSS = of(Language.CSS)
            val Go = of(Language.Go)
            val HCL = of(Language.HCL)
            val HTML = of(Language.HTML)
            val Java = of(Language.Java)
            val JavaScript = of(Language.JavaScript)
            /**
             * Kotlin scripts and Jupyter notebooks go with Kotlin and Python.
             */
            val Kotlin = of(Language.Kotlin, Language.KotlinScript)
            val PHP = of(Language.PHP)
            val Python = of(Language.Python, Language.Jupyter)
            val TypeScript = of(Language.TypeScript)

            @JvmField val java = Java
            @JvmField val javaScript = JavaScript
            @JvmField val kotlin = Kotlin
            @JvmField val python = Python
            @JvmField val typeScript = TypeScript
        }
    }

    companion object {
        /**
         * Repeated languages collapse into one entry.
         */
        fun of(vararg languages: Language): LanguageSet = LanguageSet(languages.toSet())
    }
}
