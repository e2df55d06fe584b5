/*
 * Names a function and can list its string parameters, with null as the default.
 */
package ai.grazie.code.lsp.server.features

data class LLMFunctionResultNotificationParams(
  val function: String,
  val params: List<String>? = null
)
