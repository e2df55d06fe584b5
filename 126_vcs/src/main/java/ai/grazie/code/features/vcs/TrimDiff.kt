package ai.grazie.code.features.vcs

/** The most characters of a diff that a task is sent. */
const val MAX_DIFF_LENGTH: Int = 20_000

/** [diff] without its trailing blank lines, cut after the last whole line that fits in [maxLength] characters. */
fun trimDiff(diff: String, maxLength: Int = MAX_DIFF_LENGTH): String {
    val trimmed = diff.trimEnd()
    if (trimmed.length <= maxLength) return trimmed
    val lastLineEnd = trimmed.lastIndexOf('\n', maxLength)
    return if (lastLineEnd > 0) trimmed.substring(0, lastLineEnd) else trimmed.substring(0, maxLength)
}
