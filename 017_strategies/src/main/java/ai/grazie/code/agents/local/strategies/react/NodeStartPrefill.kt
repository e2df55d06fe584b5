/*
 * Runs ordered LLM session steps before a stage and returns its input.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase

internal suspend fun nodeStartPrefill(
  config: ReActStrategy.Config,
  node: AIAgentGraphContextBase,
  stageInput: String
): String {
  node.llm.writeSession(prefillWriteSession(stageInput))
  // Read after the first write completes; its result feeds the following write session.
  val tools = node.llm.readSession(prefillReadTools(config, node, stageInput))
  node.llm.writeSession(prefillWriteTools(tools))
  return stageInput // pass the stage input through unchanged
}
