/*
 * Lazily splits a word at each dot and underscore, so "a..b" yields "a", "", "b".
 */
package ai.grazie.code.files.jvm

private val WORD_SPLITTER = { it: String -> it.splitToSequence('.', '_') }

internal fun splitWord(word: String): Sequence<String> = WORD_SPLITTER(word)
