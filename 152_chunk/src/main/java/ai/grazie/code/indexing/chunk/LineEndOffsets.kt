package ai.grazie.code.indexing.chunk

import kotlin.sequences.SequenceScope

class LineEndOffsets(private val text: String) {
  // Yields the offset just past every line break, plus the text end when the last line is unterminated.
  suspend operator fun SequenceScope<Int>.invoke() {
    for (i in text.indices) {
      if (text[i] == '\n') yield(i + 1)
    }
    if (text.isNotEmpty() && text.last() != '\n') yield(text.length)
  }
}
