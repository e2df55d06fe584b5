/*
 * Wraps an agent run into a call that yields an optional typed result. Callers either pass a
 * message builder to send, which forwards it to execute, or drive the agent directly through
 * execute. Structured runs a text agent and converts its string into Output with a parser.
 */
package ai.grazie.code.agents.micro

import ai.grazie.code.agents.local.KotlinAIAgent
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.StructuredData
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.text.TextContentBuilder

interface MicroAgent<Output : Any> {

    /**
     * The message builder runs with the agent as its receiver, so whatever it adds goes straight
     * to that agent.
     */
    suspend fun send(message: TextContentBuilder.() -> Unit): Output? = execute { it.run { message() } }
    suspend fun execute(body: suspend (KotlinAIAgent) -> Unit): Output?

    interface Text : MicroAgent<String>

    class Structured<Output : Any>(
        private val nested: Text,
        private val executor: CodePromptExecutor,
        private val data: StructuredData<Output>,
    ) : MicroAgent<Output> {
        private val parser = StructureParser(executor, JetBrainsAIModels.Google.flash2_5)
        // A null text result skips parsing, so null is returned.
        override suspend fun execute(body: suspend (KotlinAIAgent) -> Unit): Output? =
            nested.execute(body)?.let { parser.parse(data, it) }
    }
}
