/*
 * Finds JavaScript symbol definitions in two steps. parse turns a path into a syntax tree through
 * a JavaScript syntax node provider. symbolType sorts a tree node into a symbol category, or
 * returns null to skip it. The base collector is set up with the JavaScript language.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

public class JavaScriptEmbSymbolCollector(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
) : JavaScriptFamilyEmbSymbolCollector(languageProvider, Language.javaScript) {
    /**
     * Built once per collector from the same providers, so parse calls for different paths reuse
     * it.
     */
    private val syntaxNodeProvider = JavaScriptSyntaxNodeProvider(
        languageProvider = languageProvider,
        documentProvider = documentProvider
    )

    /**
     * Returns null when the document provider cannot supply the file's text.
     */
    override suspend fun parse(path: Path): SyntaxNode? {
        return syntaxNodeProvider.parse(path)
    }

    override fun symbolType(node: SyntaxNode): SymbolType? {
        return when {
            // Class declarations and class expressions both count as classes; for example, both
            // `class A {}` and `const B = class {}` yield CLASS.
            node.type == JSElementTypes.CLASS
                    || node.elementTypeIn(JSElementTypes.CLASS_EXPRESSIONS) -> SymbolType.CLASS

            // Checked after the class branch, so a node that matches both branches is reported as
            // a class.
            node.elementTypeIn(JSElementTypes.FUNCTIONS) -> SymbolType.FUNCTION
            node.type == JSElementTypes.FORMAL_PARAMETER -> SymbolType.PARAMETER
            // Any node that matches none of these branches gets null.
            node.type == JSElementTypes.PROPERTY -> SymbolType.PROPERTY
            else -> null
        }
    }
}
