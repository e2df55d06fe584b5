package ai.grazie.nlp.tokenizer.word

/** Splits a text into words (letters, digits and underscores), numbers and single punctuation marks. */
object StandardWordTokenizer {
    /** A token of the text and where it starts. */
    data class Token(val token: String, val start: Int)

    private val pattern = Regex("""\p{L}[\p{L}\p{N}_]*|\p{N}+|[^\s\p{L}\p{N}]""")

    fun tokenize(text: String): List<Token> = pattern.findAll(text).map { Token(it.value, it.range.first) }.toList()
}
