// Stands in for the IDE platform's C/C++ lexer: the generic stand-in lexer with the keywords of C or C++.
package fleet.com.intellij.cidr.cpp.lexer

import com.obdeza.CppAdaptedTokenTypeProvider
import com.obdeza.cTable
import com.obdeza.cppTable
import fleet.com.intellij.lexer.LexerBase
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.cidr.lang.CLanguageKind
import fleet.com.jetbrains.lang.parsing.builder.StandInLexer

class CidrLexerSettings private constructor(val language: CLanguageKind) {
    class Builder(private val language: CLanguageKind) {
        fun build() = CidrLexerSettings(language)
    }

    companion object {
        @JvmStatic
        fun forLanguage(language: CLanguageKind) = Builder(language)
    }
}

/** The stand-in lexer types its tokens itself; [tokenTypes] names the provider the platform lexer reads. */
class CidrHighlightingLexer(settings: CidrLexerSettings, val tokenTypes: CppAdaptedTokenTypeProvider) : LexerBase() {
    private val lexer = StandInLexer(if (settings.language == CLanguageKind.C) cTable else cppTable)

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) =
        lexer.start(buffer, startOffset, endOffset, initialState)
    override fun getState(): Int = lexer.getState()
    override fun getTokenType(): IElementType? = lexer.getTokenType()
    override fun getTokenStart(): Int = lexer.getTokenStart()
    override fun getTokenEnd(): Int = lexer.getTokenEnd()
    override fun advance() = lexer.advance()
    override fun getBufferSequence(): CharSequence = lexer.getBufferSequence()
    override fun getBufferEnd(): Int = lexer.getBufferEnd()

    val tokenStart: Int @JvmName("tokenStartValue") get() = getTokenStart()
    val tokenEnd: Int @JvmName("tokenEndValue") get() = getTokenEnd()
    val state: Int @JvmName("stateValue") get() = getState()
    val tokenType: IElementType? @JvmName("tokenTypeValue") get() = getTokenType()
    val bufferSequence: CharSequence @JvmName("bufferSequenceValue") get() = getBufferSequence()
    val bufferEnd: Int @JvmName("bufferEndValue") get() = getBufferEnd()
}
