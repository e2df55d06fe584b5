/*
 * Wires a single node between start and finish. The node writes one system message that lists the
 * prompt's tools. The edge to finish passes the result through replaceHistoryWithTLDR.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStageBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo

/**
 * Stage that prefills the prompt with the available tools and then finishes.
 */
private class ReActStageBuilder(
    private val config: ReActStrategy.Config
) : LocalAgentStageBuilder.() -> Unit {
    override fun invoke(that: LocalAgentStageBuilder): Unit = with(that) {

        val nodeStartPrefill by node<Unit, Unit> {
            // Tools are read first so the listing matches the prompt's tools at the moment this
            // node runs.
            val tools = llm.readSession {
                prompt.tools
            }

            llm.writeSession {
                buildList<String> {
                    add(systemPrompt8)

                    // With no tools, only systemPrompt8 is written; otherwise systemPrompt9 and
                    // the tool lines follow, and the parts are separated by blank lines.
                    if (tools.isNotEmpty()) {
                        add(systemPrompt9)
                        // Each tool gets one line with its name, description and parameters in
                        // backticks, and the lines are joined by single newlines.
                        add(tools.map { "- tool id: `${it.name}`, description: `${it.description}`. Possible args for the tool id are `${it.parameters}`" }.joinToString("\n"))
                    }

                }.joinToString(separator = "\n\n").let(::system)
            }
        }

        edge(
            nodeStart.forwardTo(
                nodeStartPrefill,
            )
        )

        edge(
            nodeStartPrefill.forwardTo(
                nodeFinish,
            ) transformed {
                // This runs on each transition out of the prefill node, before nodeFinish is
                // reached.
                replaceHistoryWithTLDR(this)
            }
        )
    }
}
