/*
 * Declares five enum constants, UNKNOWN among them, with no fields or methods.
 */
package ai.grazie.code.features.common.completion.samples

enum class AiCompletionFeatureSampleStrategy {
    BLOCK_BEGINNING,
    LINE_BEGINNING,
    LINE_MIDDLE,
    TOKEN_MIDDLE,
    UNKNOWN,
    ;
}
