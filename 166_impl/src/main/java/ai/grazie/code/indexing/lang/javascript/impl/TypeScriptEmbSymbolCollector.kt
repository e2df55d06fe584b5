/*
 * Finds TypeScript symbol definitions in two steps. parse turns a path into a syntax tree through
 * a TypeScript syntax node provider. symbolType maps a node's element type to a symbol category,
 * or to null to skip it. The base collector is set up with the TypeScript language.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

public class TypeScriptEmbSymbolCollector(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
) : JavaScriptFamilyEmbSymbolCollector(languageProvider, Language.typeScript) {

    /**
     * Built once per collector from the same providers given to the base class, so repeated parse
     * calls reuse it.
     */
    private val syntaxNodeProvider = TypeScriptSyntaxNodeProvider(
        languageProvider = languageProvider,
        documentProvider = documentProvider
    )

    /**
     * Passes the provider's result through unchanged, null included.
     */
    override suspend fun parse(path: Path): SyntaxNode? {
        return syntaxNodeProvider.parse(path)
    }

    override fun symbolType(node: SyntaxNode): SymbolType? {
        // Matches on exact element types, not sets as the JavaScript collector does. FIELD appears
        // only in this mapping.
        return when (node.type) {
            JSElementTypes.TYPESCRIPT_CLASS -> SymbolType.CLASS
            JSElementTypes.TYPESCRIPT_FUNCTION -> SymbolType.FUNCTION
            TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER -> SymbolType.PARAMETER
            // Uses the same PROPERTY element type as the JavaScript collector, so those nodes get
            // the same category in both.
            JSElementTypes.PROPERTY -> SymbolType.PROPERTY
            TypeScriptStubElementTypes.TYPESCRIPT_FIELD -> SymbolType.FIELD
            else -> null
        }
    }
}
