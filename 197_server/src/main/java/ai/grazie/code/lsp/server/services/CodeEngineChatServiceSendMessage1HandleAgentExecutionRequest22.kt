/*
 * Logs an agent command's credit use from the executor's quota; a null quota prints null for
 * spent, max and remaining.
 */
package ai.grazie.code.lsp.server.services

import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

private suspend fun logAgentQuota(
    executor: CodePromptExecutor,
    agentCommand: String,
) {
    val quota = executor.quota()
    CodeEngineChatService.logger.info { "Agent $agentCommand finished. Quota consumption: ${quota?.spent} of ${quota?.max} credits, ${quota?.current} left" }
}
