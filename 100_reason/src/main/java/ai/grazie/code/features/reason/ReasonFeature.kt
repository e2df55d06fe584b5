/*
 * Sends a query and its context to a reasoning model and returns the model's answer as text.
 */
package ai.grazie.code.features.reason

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Answers a query by reasoning over the given context with a reasoning model, for [ReasonTool].
 */
class ReasonFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    suspend fun execute(query: String, context: String): String {
        // The prompt names the model and the id code-engine-reason; the system message asks for a
        // logical, concise answer, and the user message is markdown quoting the query and the
        // context, each under its own label.
        val prompt = prompt(JetBrainsAIModels.OpenAI.o3Mini, "code-engine-reason") {
            system {
                +"You are a reasoning assistant. Evaluate the context logically and give a clear, concise answer to the query."
            }
            user {
                markdown {
                    +"Query:"
                    blockquote(query)
                    newline()
                    +"Context:"
                    blockquote(context)
                }
            }
        }
        return executor.execute(prompt)
    }
}
