package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.charsByPath

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine

import fleet.com.intellij.openapi.util.text.StringHash
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.util.concurrent.TimeUnit

/**
 * Trees expire ten minutes after being written or once cacheMaxSize entries are exceeded.
 */
class CachedSyntaxNodeProvider<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val psiParsers: Map<Language, () -> FleetPsiParser>,
    cacheMaxSize: Long = 10000,
) : SyntaxNodeProvider<Path> {
    // Parsed trees keyed by the murmur hash of the source text
    private val cache: Cache<Int, SyntaxNode> = Caffeine.newBuilder()
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .maximumSize(cacheMaxSize)
        .build()

    override suspend fun parse(path: Path): SyntaxNode {
        val language = languageProvider.language(path)
        // Throws IllegalStateException when the path has no text.
        val charSequence = checkNotNull(documentProvider.charsByPath(path)) {
            "Failed to retrieve text for the given path: $path"
        }
        return parse(charSequence = charSequence, language = language)
    }

    override suspend fun parse(charSequence: CharSequence, language: Language): SyntaxNode {
        val psiParser = checkNotNull(psiParsers[language]) {
            "Failed to find parser for the given language: $language"
        }
        return cacheSyntaxNode(psiParser(), charSequence)
    }

    private fun cacheSyntaxNode(psiParser: FleetPsiParser, charSequence: CharSequence): SyntaxNode {
        // Only this 32-bit hash forms the key, so any text with an equal hash gets the same cached
        // tree.
        val hash = StringHash.murmur(charSequence)
        // Caffeine runs the parse only on a miss, and concurrent callers with the same hash wait
        // for that one computation. A null parse result is not stored and makes this throw.
        return checkNotNull(cache.get(hash) { psiParser.parse(charSequence) }) {
            "Failed to cache the parsed result for the provided charSequence."
        }
    }
}
