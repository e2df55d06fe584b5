/*
 * Splits text into chunks of whole lines joined by newlines, each chunk recording its inclusive
 * offset range in the original text.
 */
package ai.grazie.code.indexing.chunk.util

import ai.grazie.code.indexing.chunk.splitter.FileSplitter

fun splitTextByNewlines(text: String, maxChunkSize: Int): List<FileSplitter.Chunk> {
    val chunks = mutableListOf<FileSplitter.Chunk>()
    var currentStartOffset = 0u
    val currentChunk = StringBuilder()
    var chunkHasLines = false

    for ((index, line) in text.lines().withIndex()) {
        // The separator is counted for every line after the first, even one that starts a new
        // chunk, so a chunk stays within maxChunkSize unless a single line is longer, which then
        // forms a chunk alone.
        val lineSize = line.length + if (index > 0) 1 else 0 // with "\n" as separator

        if (currentChunk.length + lineSize > maxChunkSize && currentChunk.isNotEmpty()) {
            // the whole current chunk will be text.substring(chunkStart, chunkEnd)
            chunks.add(createChunk(currentStartOffset, currentChunk))
            // Example: "ab\ncd" with maxChunkSize 3 gives chunk 0..1, then the start moves to 3,
            // past the dropped newline, and "cd" gets 3..4.
            currentStartOffset += currentChunk.length.toUInt() + 1u // +1 for the newline between chunks
            currentChunk.clear()
            chunkHasLines = false
        }

        if (chunkHasLines) {
            currentChunk.append("\n")
        }
        currentChunk.append(line)
        chunkHasLines = true
    }

    // Empty text gives one empty line and an empty builder, so the result is an empty list.
    if (currentChunk.isNotEmpty()) {
        chunks.add(createChunk(currentStartOffset, currentChunk))
    }

    return chunks
}

private fun createChunk(startOffset: UInt, chunk: StringBuilder): FileSplitter.Chunk {
    return FileSplitter.Chunk(
        offsetRange = startOffset..(startOffset + chunk.length.toUInt()) - 1u,
        content = chunk.toString()
    )
}
