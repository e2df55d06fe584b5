/*
 * Accepts a string as a word candidate only when it holds some non-whitespace character.
 */
package ai.grazie.code.files.jvm

private val NON_BLANK_WORD_FILTER = { it: String -> it.isNotBlank() }

internal fun isWordCandidate(word: String): Boolean = NON_BLANK_WORD_FILTER(word)
