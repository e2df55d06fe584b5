/*
 * Agents that take a message built with TextContentBuilder and return a result; Structured
 * forwards the message to a text agent and parses the reply into a typed value.
 */
package ai.grazie.code.agents.micro

import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.StructuredData
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.text.TextContentBuilder

interface MicroAgent<Output> {
    suspend fun send(message: TextContentBuilder.() -> Unit): Output

    interface Text : MicroAgent<String>

    class Structured<Output : Any>(
        private val nested: Text,
        private val executor: CodePromptExecutor,
        private val data: StructuredData<Output>,
    ) : MicroAgent<Output?> {
        /**
         * Parsing always uses this fixed model, whatever the nested agent runs on.
         */
        private val parser = StructureParser(executor,
            JetBrainsAIModels.Google.flash2_5)

        override suspend fun send(message: TextContentBuilder.() -> Unit): Output? {
            // The nested agent's raw reply, together with data, feeds the parse step.
            return nested.send(message)
                ?.let {
                    parser.parse(data, it)
                }
        }
    }
}
