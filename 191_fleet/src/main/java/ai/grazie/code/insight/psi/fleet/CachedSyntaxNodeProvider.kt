/*
 * Turns a path or a text into a parsed syntax tree, reusing a tree when the same text object was
 * parsed recently. The path overload resolves language and text, then hands off to the text
 * overload, which picks the language's parser and goes through the cache. Parsing runs only on a
 * cache miss; entries expire ten minutes after writing, and the cache holds at most cacheMaxSize
 * entries.
 */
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

class CachedSyntaxNodeProvider<Path : Any>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val psiParsers: Map<Language, FleetPsiParser>,
    cacheMaxSize: Long = 10_000,
) : SyntaxNodeProvider<Path> {

    // Weak keys make the cache compare texts by identity, not by content.
    private val cache: Cache<CharSequence, SyntaxNode> = Caffeine.newBuilder()
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .maximumSize(cacheMaxSize)
        .weakKeys()
        .build<CharSequence, SyntaxNode>()

    override suspend fun parse(path: Path): SyntaxNode {
        val language = languageProvider.language(path)
        // A path whose text cannot be read fails here, before any parser lookup.
        val charSequence = Documents.charsByPath(documentProvider, path)
            ?: throw IllegalStateException("Failed to retrieve text for the given path: $path")

        return parse(charSequence, language)
    }

    override suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode {
        // An unsupported language fails before the cache is touched.
        val parser = psiParsers[language]
            ?: throw IllegalStateException("Failed to find parser for the given language: $language")

        return cacheSyntaxNode(parser, charSequence)
    }

    private fun cacheSyntaxNode(parser: FleetPsiParser, charSequence: CharSequence): SyntaxNode {
        // The key is the text alone, not the language, so the same text object later parsed under
        // another language gets the first tree. Caffeine computes and stores the value on a miss;
        // a null result becomes the exception below.
        return cache.get(charSequence) { parser.parse(charSequence).start() }
            ?: throw IllegalStateException("Failed to cache the parsed result for the provided charSequence.")
    }
}
