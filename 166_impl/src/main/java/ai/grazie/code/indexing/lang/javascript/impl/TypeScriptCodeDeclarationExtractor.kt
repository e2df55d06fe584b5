/*
 * Extracts TypeScript code declarations using the shared JS extractor, with JSElementTypeAdapter
 * supplying the element types. It adds one more rule that turns away TypeScript JSX paths.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.lang.javascript.JSCodeDeclarationExtractor

import fleet.com.intellij.psi.tree.IElementType

import java.nio.file.Path

internal class TypeScriptCodeDeclarationExtractor(
    languageProvider: EmbLanguageProvider<Path>,
) : JSCodeDeclarationExtractor<Path, IElementType>(
    languageProvider = languageProvider,
    elementTypeProvider = JSElementTypeAdapter,
    language = EmbLanguage.TypeScript,
) {
    /**
     * Both checks must pass, so a path where isTypeScriptJsx is true is rejected even when the
     * language check accepts it.
     */
    override suspend fun supports(path: Path): Boolean {
        return super.supports(path) && !path.isTypeScriptJsx()
    }
}
