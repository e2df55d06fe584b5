/*
 * Holds a generated answer alongside the prompt text, prompt type and time spent.
 */
package ai.grazie.code.indexing.provider

data class AnswerWithPrompt(
    val answer: String,
    val promptText: String,
    val promptType: String,
    val timeSpent: Long
)
