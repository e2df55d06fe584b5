/*
 * The four roles a message of an LLM chat can have.
 */
package ai.grazie.model.llm.chat

import kotlinx.serialization.Serializable

@Serializable
public enum class LLMChatRole { System, User, Assistant, Tool }
