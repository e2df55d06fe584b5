/*
 * Looks a word up in the abbreviations map, returning the word itself when absent.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

internal object AbbreviationExpander : (String) -> CharSequence {
  override fun invoke(word: String): CharSequence =
    abbreviations.getOrDefault(word, word)
}
