/*
 * Limits the JavaScript declaration extractor, set up for TypeScript with JSElementTypeAdapter, to
 * files with a tsx extension.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.lang.javascript.JSCodeDeclarationExtractor
import fleet.com.intellij.psi.tree.IElementType
import java.nio.file.Path

internal class TypeScriptJsxCodeDeclarationExtractor(languageProvider: EmbLanguageProvider<Path>) :
    JSCodeDeclarationExtractor<Path, IElementType>(languageProvider, JSElementTypeAdapter, EmbLanguage.TypeScript) {

    /**
     * The base check runs first and short-circuits. The extension test only runs when the base
     * extractor already accepts the path.
     */
    override suspend fun supports(path: Path): Boolean = super.supports(path) && path.isTypeScriptJsx()
}
