// Stands in for the IDE platform's lexers: one generic tokenizer (identifiers, keywords, strings,
// comments, numbers, symbols, whitespace) typed from a language's SyntaxTable.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.lexer.LexerBase
import fleet.com.intellij.psi.tree.IElementType

class StandInLexer(private val table: SyntaxTable) : LexerBase() {
    private var buffer: CharSequence = ""
    private var bufferEnd = 0
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenType: IElementType? = null

    /**
     * Platform lexers resume from initialState and report it back through getState, but this one
     * ignores it and always reports 0, so every restart, even one in the middle of the buffer,
     * lexes as if from a fresh state.
     */
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        bufferEnd = endOffset
        tokenEnd = startOffset
        advance()
    }

    override fun getState(): Int = 0
    override fun getTokenType(): IElementType? = tokenType
    override fun getTokenStart(): Int = tokenStart
    override fun getTokenEnd(): Int = tokenEnd
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = bufferEnd

    override fun advance() {
        tokenStart = tokenEnd
        if (tokenStart >= bufferEnd) {
            tokenType = null
            return
        }
        tokenEnd = scan(tokenStart)
    }

    private fun at(offset: Int): Char = if (offset < bufferEnd) buffer[offset] else '\u0000'

    private fun startsWith(prefix: String, offset: Int): Boolean =
        offset + prefix.length <= bufferEnd && prefix.indices.all { buffer[offset + it] == prefix[it] }

    private fun lineEnd(offset: Int): Int {
        var end = offset
        while (end < bufferEnd && buffer[end] != '\n') end++
        return end
    }

    private fun atLineStart(offset: Int): Boolean {
        var i = offset - 1
        while (i >= 0 && (buffer[i] == ' ' || buffer[i] == '\t')) i--
        return i < 0 || buffer[i] == '\n'
    }

    /** Sets [tokenType] for the token at [pos] and returns its end. */
    private fun scan(pos: Int): Int {
        val c = buffer[pos]
        var end: Int
        when {
            c.isWhitespace() -> {
                end = pos
                while (end < bufferEnd && buffer[end].isWhitespace()) end++
                tokenType = if ((pos until end).any { buffer[it] == '\n' }) table.lineBreak else table.whiteSpace
            }
            table.shebang != null && pos == 0 && startsWith("#!", pos) -> {
                end = lineEnd(pos); tokenType = table.shebang
            }
            table.preprocessor != null && c == '#' && atLineStart(pos) -> {
                end = lineEnd(pos); tokenType = table.preprocessor
            }
            startsWith(table.lineCommentStart, pos) -> {
                end = lineEnd(pos)
                val docStart = table.lineCommentStart + table.lineCommentStart.last()
                tokenType = if (table.lineDocComment != null && startsWith(docStart, pos) && !startsWith(docStart + docStart.last(), pos))
                    table.lineDocComment else table.lineComment
            }
            table.blockComment != null && startsWith("/*", pos) -> {
                end = pos + 2
                while (end < bufferEnd && !startsWith("*/", end)) end++
                end = minOf(end + 2, bufferEnd)
                tokenType = if (table.docComment != null && startsWith("/**", pos) && end - pos > 4) table.docComment else table.blockComment
            }
            c == '"' || c == '`' || c == '\'' -> end = scanString(pos, pos)
            c.isDigit() -> {
                end = pos + 1
                while (at(end).isLetterOrDigit() || at(end) == '_' || (at(end) == '.' && at(end + 1).isDigit())) end++
                tokenType = table.number
            }
            c.isLetter() || c == '_' || c == '$' -> {
                end = pos + 1
                while (at(end).isLetterOrDigit() || at(end) == '_' || at(end) == '$') end++
                val word = buffer.subSequence(pos, end).toString()
                // In every language, any word of at most two of the letters r, b, f and u (in
                // either case) that directly precedes a quote becomes part of the string as a
                // prefix, so in JavaScript `u'x'` lexes as one string, where the platform lexer
                // gives an identifier followed by a string.
                if (end - pos <= 2 && (at(end) == '"' || at(end) == '\'') && word.all { it in "rbfuRBFU" }) {
                    end = scanString(pos, end)
                } else {
                    tokenType = table.keywords[word] ?: table.identifier
                }
            }
            else -> {
                val symbol = (minOf(table.maxSymbolLength, bufferEnd - pos) downTo 1)
                    .map { buffer.subSequence(pos, pos + it).toString() }
                    .firstOrNull { it in table.symbols }
                end = pos + (symbol?.length ?: 1)
                tokenType = symbol?.let { table.symbols.getValue(it) } ?: table.other
            }
        }
        return end
    }

    /** A string literal whose opening quote is at [quote] (after a prefix starting at [start]). */
    private fun scanString(start: Int, quote: Int): Int {
        val q = buffer[quote]
        tokenType = table.string
        if (startsWith("$q$q$q", quote) && q != '`') {
            var end = quote + 3
            while (end < bufferEnd && !startsWith("$q$q$q", end)) end++
            return minOf(end + 3, bufferEnd)
        }
        if (q == '\'' && table.charLiterals) {
            val close = if (at(quote + 1) == '\\') quote + 3 else quote + 2
            if (at(close) != '\'') {
                tokenType = table.other
                return quote + 1
            }
            return close + 1
        }
        var end = quote + 1
        while (end < bufferEnd && buffer[end] != q && (buffer[end] != '\n' || q == '`')) {
            end += if (buffer[end] == '\\') 2 else 1
        }
        return minOf(end + 1, bufferEnd)
    }
}
