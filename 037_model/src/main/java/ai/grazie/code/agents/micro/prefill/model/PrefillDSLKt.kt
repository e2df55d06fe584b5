/*
 * Runs the block with a new PrefillDSL over the environment and prompt, then returns the tool call
 * and result messages it recorded.
 */
@file:JvmName("PrefillDSLKt")

package ai.grazie.code.agents.micro.prefill.model

import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

suspend fun prefill(environment: AIAgentEnvironment, prompt: Prompt, block: suspend PrefillDSL.() -> Unit): List<Message.Tool> {
    val ctx = PrefillDSL(environment, prompt)

    with (ctx) {
        block()
    }

    return ctx.messages
}
