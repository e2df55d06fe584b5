package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.util.concurrent.TimeUnit

/**
 * Implementation of a [SyntaxNodeProvider] that integrates with a [LanguageProvider]
 * and a [DocumentProvider] to retrieve documents and their associated languages, and parse
 * documents into [SyntaxNode] instances using [FleetPsiParser]. The class also caches
 * parse results to optimize repeated parsing of the same content.
 *
 * @param languageProvider The provider responsible for determining the programming language of a document
 *                         based on its path.
 * @param documentProvider The provider responsible for retrieving the textual content of documents
 *                         based on their paths.
 * @param psiParsers A map linking languages to their respective parsers used for generating syntax
 *                   nodes.
 * @param cacheMaxSize The maximum number of entries the cache can hold before evicting entries.
 */
class CachedSyntaxNodeProvider<Path, Document>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val psiParsers: Map<Language, FleetPsiParser>,
    cacheMaxSize: Long = 10000L
) : SyntaxNodeProvider<Path> {

    /**
     * weakKeys makes Caffeine compare keys by identity, so only the same CharSequence instance
     * hits. An entry also goes once its text is garbage-collected, besides the 10-minute and size
     * limits.
     */
    private val cache: Cache<CharSequence, SyntaxNode> =
        Caffeine.newBuilder()
            .expireAfterWrite(10L, TimeUnit.MINUTES)
            .maximumSize(cacheMaxSize)
            .weakKeys()
            .build()

    override suspend fun parse(path: Path): SyntaxNode? {
        val language = languageProvider.language(path)
        // Text that cannot be retrieved throws; it is not reported as null.
        val text = Documents.charsByPath(documentProvider, path)
            ?: throw IllegalStateException("Failed to retrieve text for the given path: $path")
        return parse(text, language)
    }

    override suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode? {
        // A language with no registered parser throws rather than yielding null.
        val parser = psiParsers[language]
            ?: throw IllegalStateException("Failed to find parser for the given language: $language")
        return cacheSyntaxNode(parser, charSequence)
    }

    private fun cacheSyntaxNode(parser: FleetPsiParser, charSequence: CharSequence): SyntaxNode {
        // Caffeine stores nothing when parser::parse returns null and get then returns null, so
        // that case ends in the exception below.
        return cache.get(charSequence, parser::parse)
            ?: throw IllegalStateException("Failed to cache the parsed result for the provided charSequence.")
    }
}
