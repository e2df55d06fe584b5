package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.psi.Parser

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.util.concurrent.TimeUnit

/**
 * Trees expire ten minutes after being written or once cacheMaxSize entries are exceeded.
 */
class CachedSyntaxNodeProvider<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val parsers: Map<Language, () -> Parser>,
    cacheMaxSize: Long = 10000,
) : SyntaxNodeProvider<Path> {
    // Parsed trees keyed by language and full source text
    private val cache: Cache<Pair<Language, String>, SyntaxNode> = Caffeine.newBuilder()
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .maximumSize(cacheMaxSize)
        .build()

    override suspend fun parse(path: Path): SyntaxNode {
        // A path of no known language has no parser.
        val language = checkNotNull(languageProvider.language(path)) {
            "Failed to find parser for the given language: null"
        }
        // Throws IllegalStateException when the path has no text.
        val charSequence = checkNotNull(documentProvider.charsByPath(path)) {
            "Failed to retrieve text for the given path: $path"
        }
        return parse(charSequence = charSequence, language = language)
    }

    override suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode {
        val parser = checkNotNull(parsers[language]) {
            "Failed to find parser for the given language: $language"
        }
        return cacheSyntaxNode(parser(), charSequence, language)
    }

    private fun cacheSyntaxNode(parser: Parser, charSequence: CharSequence, language: Language): SyntaxNode {
        // Caffeine runs the parse only on a miss, and concurrent callers with the same key wait
        // for that one computation. A null parse result is not stored and makes this throw.
        return checkNotNull(cache.get(language to charSequence.toString()) { parser.parse(charSequence, null) }) {
            "Failed to cache the parsed result for the provided charSequence."
        }
    }
}
