// Stands in for the IDE platform's parser: the lexer contract that the parsers read tokens from.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

interface Lexer {
    fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
    fun getState(): Int
    /** The current token's type, or null past the end of the buffer. */
    fun getTokenType(): IElementType?
    fun getTokenStart(): Int
    fun getTokenEnd(): Int
    fun advance()
    fun getBufferSequence(): CharSequence
    fun getBufferEnd(): Int
}

abstract class LexerBase : Lexer
