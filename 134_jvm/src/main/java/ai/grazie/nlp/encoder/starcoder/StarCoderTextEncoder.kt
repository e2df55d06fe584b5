/*
 * The StarCoder tokenizer without its vocabulary: no vocabulary file ships with this project, so this is the plainest
 * encoder that does the work its callers need, counting and cutting tokens to fit prompt budgets and comparing texts
 * by their token ids. A text is split the way byte-pair encoders pre-split it (words with their leading space, single
 * digits, runs of punctuation, runs of white space), and every piece longer than four characters into pieces of four,
 * near the length of a real vocabulary's tokens. Decoding joins the tokens, so it gives back the text exactly. A token's
 * id is taken from its text, so equal tokens get equal ids.
 */
package ai.grazie.nlp.encoder.starcoder

import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.mpp.DataLoader

class StarCoderTextEncoder private constructor() : TextEncoder {
    override fun encodeAsIds(text: String, addSpecialTokens: Boolean): List<Int> {
        val ids = tokens(text).map { id(it) }
        return if (addSpecialTokens) listOf(END_OF_TEXT_ID) + ids + END_OF_TEXT_ID else ids
    }

    override fun encodeAsTokens(texts: List<String>): List<List<String>> = texts.map { tokens(it) }

    override fun decodeFromTokens(tokens: List<String>): String = tokens.joinToString("")

    private fun tokens(text: String): List<String> =
        PIECES.findAll(text).flatMap { it.value.chunked(MAX_TOKEN_LENGTH) }.toList()

    private fun id(token: String): Int = SPECIAL_TOKENS + Math.floorMod(token.hashCode(), VOCABULARY_SIZE - SPECIAL_TOKENS)

    companion object {
        private const val END_OF_TEXT_ID = 0
        private const val SPECIAL_TOKENS = 19
        private const val VOCABULARY_SIZE = 49152
        private const val MAX_TOKEN_LENGTH = 4
        private val PIECES = Regex("""'s|'t|'re|'ve|'m|'ll|'d| ?\p{L}+| ?\p{N}| ?[^\s\p{L}\p{N}]+|\s+(?!\S)|\s+""")

        /** The encoder; [loader] would give the vocabulary, which this encoder does without. */
        @Suppress("UNUSED_PARAMETER")
        suspend fun load(loader: DataLoader): StarCoderTextEncoder = StarCoderTextEncoder()
    }
}
