/*
 * Gives the react strategy package an internal suspend entry point for compressing history: every
 * argument goes unchanged to llmCompressHistoryImpl, and its list of received tool results is
 * returned as is.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.koog.agents.core.dsl.extension.llmCompressHistoryImpl
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.llm.LLModel

internal suspend fun compressHistory(
  node: AIAgentGraphContextBase,
  input: List<ReceivedToolResult>,
  retrievalModel: LLModel,
  strategy: HistoryCompressionStrategy,
  preserveMemory: Boolean
): List<ReceivedToolResult> = llmCompressHistoryImpl(node, input, retrievalModel, strategy, preserveMemory)
