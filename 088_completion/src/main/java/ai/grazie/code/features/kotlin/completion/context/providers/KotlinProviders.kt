package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.psi.Parser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/** The package that a file declares. */
interface KotlinPackageProvider<Path> {
    /** The name in the file's package directive, or null without one. */
    suspend fun getPackageName(path: Path): String?
}

/** The import directives of a file. */
interface KotlinImportsProvider<Path> {
    /** The text of each import directive, e.g. `import a.b.C`. */
    suspend fun collectImports(path: Path): Flow<String>
}

/** The declarations of a file that other files can use. */
interface KotlinDeclarationsProvider<Path> {
    /** The file's non-private declarations, without the bodies of functions and accessors. */
    suspend fun publicDeclarations(path: Path): String
}

/** Reads the package directive by a regular expression; it serves Java files too. */
class RegexKotlinPackageProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : KotlinPackageProvider<Path> {
    override suspend fun getPackageName(path: Path): String? =
        documentProvider.charsByPath(path)?.let { PACKAGE.find(it)?.groupValues?.get(1) }

    private companion object {
        val PACKAGE = Regex("""(?m)^\s*package\s+([\w.]+)""")
    }
}

/** Reads the import directives by a regular expression; it serves Java files too. */
class RegexKotlinImportsProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : KotlinImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<String> {
        val text = documentProvider.charsByPath(path) ?: return emptyFlow()
        return IMPORT.findAll(text).map { "import " + it.groupValues[1] }.toList().asFlow()
    }

    private companion object {
        val IMPORT = Regex("""(?m)^\s*import\s+(?:static\s+)?([\w.]+(?:\.\*)?)""")
    }
}

/**
 * The non-private classes, objects, functions and properties of a Kotlin file, read from its syntax tree: a function
 * or accessor keeps its signature without its body, a class keeps its header and the declarations of its body.
 */
class PsiKotlinDeclarationsProvider<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val parser: Parser = KotlinParser(),
) : KotlinDeclarationsProvider<Path> {
    override suspend fun publicDeclarations(path: Path): String {
        val text = documentProvider.charsByPath(path) ?: return ""
        return declarations(parser.parse(text, null), "").joinToString("\n")
    }

    private fun declarations(container: SyntaxNode, indent: String): List<String> =
        container.children().filter { it.type in DECLARATIONS && !it.isPrivate() }.map { declaration(it, indent) }.toList()

    private fun declaration(node: SyntaxNode, indent: String): String {
        val body = node.children().firstOrNull { it.type == KtNodeTypes.CLASS_BODY || it.type == KtNodeTypes.BLOCK }
        val accessors = node.children().filter { it.type == KtNodeTypes.PROPERTY_ACCESSOR }.toList()
        if (node.type == KtNodeTypes.PROPERTY && accessors.isNotEmpty()) {
            val head = node.text.substring(0, accessors.first().startOffset - node.startOffset).trimEnd()
            return (listOf(indent + head) + accessors.map { declaration(it, "$indent    ") }).joinToString("\n")
        }
        val header = node.text.substring(0, (body?.startOffset ?: node.endOffset) - node.startOffset).trimEnd()
        return when (body?.type) {
            KtNodeTypes.CLASS_BODY -> (listOf("$indent$header {") + declarations(body, "$indent    ") + "$indent}").joinToString("\n")
            else -> indent + header
        }
    }

    private fun SyntaxNode.isPrivate(): Boolean =
        children().takeWhile { it.type != KtTokens.IDENTIFIER }.any { it.text == "private" || it.children().any { m -> m.text == "private" } }

    private companion object {
        val DECLARATIONS = setOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION, KtNodeTypes.FUN, KtNodeTypes.PROPERTY)
    }
}
