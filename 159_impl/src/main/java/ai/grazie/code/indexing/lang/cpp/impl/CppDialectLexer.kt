/*
 * Wraps the CIDR highlighting lexer for one C language kind and passes its tokens through
 * unchanged, except that `>=`, `>>` and `>>=` are split into one-character GT and EQ tokens.
 * readToken turns the wrapped lexer's current token into the first piece and queues the rest.
 * advance empties that queue before moving the wrapped lexer on, so pieces come out in offset
 * order.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import com.obdeza.CppAdaptedTokenTypeProvider
import com.obdeza.lexer.CppTokenTypes

import fleet.com.intellij.cidr.cpp.lexer.CidrHighlightingLexer
import fleet.com.intellij.cidr.cpp.lexer.CidrLexerSettings
import fleet.com.intellij.lexer.LexerBase
import fleet.com.intellij.openapi.util.TextRange
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.cidr.lang.CLanguageKind

import kotlin.collections.ArrayDeque

class CppDialectLexer(languageKind: CLanguageKind) : LexerBase() {
    /**
     * Snapshot of one emitted token; type is null in the initial placeholder or when the wrapped
     * lexer reports none.
     */
    private data class TokenEntry(val type: IElementType?, val range: TextRange, val state: Int)

    private val original = CidrHighlightingLexer(CidrLexerSettings.forLanguage(languageKind).build(),
        CppAdaptedTokenTypeProvider)

    /**
     * Pieces of a split token still waiting to be emitted, in first-in-first-out order.
     */
    private val delayedQueue = ArrayDeque<TokenEntry>()

    private var currentToken = TokenEntry(null, TextRange(0, 0), 0)

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        /**
         * Clearing here keeps leftover pieces from an earlier buffer out of the new token stream.
         */
        delayedQueue.clear()
        original.start(buffer, startOffset, endOffset, initialState)
        currentToken = readToken()
    }

    // Splits `>=`, `>>` and `>>=` into single-character tokens; only the last piece keeps the lexer state,
    // the others get -1.
    private fun readToken(): TokenEntry {
        val start = original.tokenStart
        val end = original.tokenEnd
        val state = original.state
        val type = original.tokenType

        return when (type) {
            CppTokenTypes.GTEQ -> {
                delayedQueue.add(TokenEntry(CppTokenTypes.EQ, TextRange(start + 1, end), state))
                TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), -1)
            }

            CppTokenTypes.GTGT -> {
                delayedQueue.add(TokenEntry(CppTokenTypes.GT, TextRange(start + 1, end), state))
                TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), -1)
            }

            CppTokenTypes.GTGTEQ -> {
                // Example: `>>=` at offsets 10 to 13 gives GT 10-11 and GT 11-12, both with state
                // -1, then EQ 12-13 with the wrapped lexer's state.
                delayedQueue.add(TokenEntry(CppTokenTypes.GT, TextRange(start + 1, start + 2), -1))
                delayedQueue.add(TokenEntry(CppTokenTypes.EQ, TextRange(start + 2, end), state))
                TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), -1)
            }

            else ->
                TokenEntry(type, TextRange(start, end), state)
        }
    }

    override fun advance() {
        // The wrapped lexer moves on only after every queued piece has been handed out.
        currentToken = delayedQueue.removeFirstOrNull() ?: run {
            original.advance()
            readToken()
        }
    }

    override fun getState(): Int = currentToken.state

    override fun getTokenType() = currentToken.type

    override fun getTokenStart() = currentToken.range.startOffset

    override fun getTokenEnd() = currentToken.range.endOffset

    override fun getBufferSequence(): CharSequence = original.bufferSequence

    override fun getBufferEnd(): Int = original.bufferEnd
}
