/*
 * Supplies a fixed error message for when no required tokens were provided.
 */
package ai.grazie.code.files.tool.search.tokens

internal object NoRequiredTokensMessage : () -> String {
    override fun invoke(): String = "No required tokens were provided"
}
