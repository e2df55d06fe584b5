/*
 * Finds where a '#' comment starting at the given offset ends.
 */
package ai.grazie.code.features.common.completion.samples

/**
 * Skips `# ...` comments until the end of the line.
 */
public object ScriptStyleCommentSkipper : CommentSkipper {
    /**
     * Returns the index of the first line break, or text.length; offset must be in range.
     */
    override fun skipComments(text: String, offset: Int): Int =
        if (text[offset] == '#') {
            var currentOffset = offset
            while (
                currentOffset < text.length
                && text[currentOffset] != '\n'
                && text[currentOffset] != '\r'
            ) {
                currentOffset++
            }
            currentOffset
        } else {
            offset
        }
}
