package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

/**
 * A programming or markup language, known by its [id], display [name] and file extensions. The languages are
 * registered in the companion, each reachable by its capitalised and by its camel-case name.
 */
@Serializable
data class Language(val id: String, val name: String, val extensions: List<String> = emptyList()) {
    override fun toString(): String = name

    companion object {
        private val registered = mutableListOf<Language>()

        private fun register(id: String, name: String, vararg extensions: String) =
            Language(id, name, extensions.toList()).also { registered.add(it) }

        val Unknown: Language = Language("unknown", "Unknown")
        val C = register("c", "C", "c", "h")
        val CPP = register("cpp", "C++", "cpp", "cc", "cxx", "hpp", "hh", "hxx")
        val CSharp = register("csharp", "C#", "cs")
        val CSS = register("css", "CSS", "css", "scss", "less")
        val Go = register("go", "Go", "go")
        val HCL = register("hcl", "HCL", "tf", "tfvars", "hcl")
        val HTML = register("html", "HTML", "html", "htm")
        val Java = register("java", "Java", "java")
        val JavaScript = register("javascript", "JavaScript", "js", "jsx", "mjs", "cjs")
        val Jupyter = register("jupyter", "Jupyter", "ipynb")
        val Kotlin = register("kotlin", "Kotlin", "kt")
        val KotlinScript = register("kotlinscript", "KotlinScript", "kts")
        val PHP = register("php", "PHP", "php")
        val Python = register("python", "Python", "py", "pyi")
        val Rust = register("rust", "Rust", "rs")
        val Scala = register("scala", "Scala", "scala", "sc")
        val Shell = register("shell", "Shell", "sh", "bash", "zsh")
        val Swift = register("swift", "Swift", "swift")
        val TypeScript = register("typescript", "TypeScript", "ts", "tsx", "mts", "cts")

        @JvmField val unknown = Unknown
        @JvmField val c = C
        @JvmField val cpp = CPP
        @JvmField val cSharp = CSharp
        @JvmField val css = CSS
        @JvmField val go = Go
        @JvmField val hcl = HCL
        @JvmField val html = HTML
        @JvmField val java = Java
        @JvmField val javaScript = JavaScript
        @JvmField val jupyter = Jupyter
        @JvmField val kotlin = Kotlin
        @JvmField val kotlinScript = KotlinScript
        @JvmField val php = PHP
        @JvmField val python = Python
        @JvmField val rust = Rust
        @JvmField val scala = Scala
        @JvmField val shell = Shell
        @JvmField val swift = Swift
        @JvmField val typeScript = TypeScript

        /** Every known language, [Unknown] left out. */
        fun registeredLanguages(): List<Language> = registered.toList()

        /** The language of files with [extension] (without the dot, any case), or null. */
        fun findByExtension(extension: String): Language? =
            extension.lowercase().let { ext -> registered.firstOrNull { ext in it.extensions } }

        /** The language with this id or name, in any case, or [Unknown]. */
        fun findByNameOrUnknown(name: String): Language =
            registered.firstOrNull { it.id.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) } ?: Unknown
    }
}

/** Gives the language of a path. */
interface LanguageProvider<in Path> : LanguageAPI<Path>
