/*
 * Pairs output content with its original text and a Kind tag.
 */
package ai.grazie.code.exec.tools

data class ExecuteOutput(val content: String, val original: String, val kind: Kind) {
    enum class Kind { DIRECT, SUMMARISED, TRUNCATED }
}
