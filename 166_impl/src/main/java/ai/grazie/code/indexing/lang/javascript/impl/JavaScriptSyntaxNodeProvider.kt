package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.nio.file.Path

internal class JavaScriptSyntaxNodeProvider(
    languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
) {
    /**
     * The JSX-capable parser is registered for JavaScript, so JSX syntax in JavaScript files
     * parses too.
     */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProvider = languageProvider,
        documentProvider = documentProvider,
        languageParsers = mapOf(Language.javaScript to { JsxPsiParser().asParser() }),
    )

    suspend fun parse(path: Path): SyntaxNode? {
        // Returns null without parsing when the document provider has no text for the path.
        val content = documentProvider.charsByPath(path) ?: return null
        // The text is always parsed as JavaScript, whatever language the path resolves to.
        return syntaxNodeProvider.parse(content, Language.javaScript)
    }
}
