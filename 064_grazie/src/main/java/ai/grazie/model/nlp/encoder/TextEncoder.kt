package ai.grazie.model.nlp.encoder

/**
 * Splits texts into the tokens of a language model's vocabulary and back.
 */
interface TextEncoder {
    /**
     * The token ids of [text]; [addSpecialTokens] adds the vocabulary's start and end markers.
     */
    fun encodeAsIds(text: String, addSpecialTokens: Boolean): List<Int>

    fun encodeAsTokens(texts: List<String>): List<List<String>>

    fun decodeFromTokens(tokens: List<String>): String
}
