package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.agent.LocalAgent
import ai.grazie.code.agents.local.graph.FinishAgentNode
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.code.agents.local.graph.StartAgentNode
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.message.Message.Response as ResponseMessage

class LocalAgentNodeDSL {
    val start: StartAgentNode = StartAgentNode
    val finish: FinishAgentNode = FinishAgentNode

    fun setup(): LocalAgentNode<Unit, Unit> = simple {
        llm.prompt = prompt
        llm.tools = tools
    }

    fun sendInput(): LocalAgentNode<Unit, ResponseMessage> = simple {
        llm.update {
            user(userInput)
        }
        // The user message is appended first, so the request includes it.
        llm.sendAndUpdate()
    }

    fun sendToolResult(): LocalAgentNode<ToolCall.Result, ResponseMessage> = simple { toolResult ->
        llm.update {
            tool {
                result(toolResult.tool, toolResult.content)
            }
        }
        llm.sendAndUpdate()
    }

    fun askLLM(): LocalAgentNode<String, ResponseMessage> = simple { nodeInput ->
        llm.update {
            user(nodeInput)
        }
        llm.sendAndUpdate()
    }

    fun executeTool(): LocalAgentNode<ToolCall.Signature, ToolCall.Result> = simple { call ->
        environment.executeTool(call)
    }

    fun <T> doNothing(): LocalAgentNode<T, T> = simple { it }

    fun <V> rewriteHistory(
        transformMessages: suspend LocalAgentMessageHistoryBuilder.() -> Unit
    ): LocalAgentNode<V, V> = simple { value ->
        LocalAgentMessageHistoryBuilder(llm).transformMessages()
        // The input value passes through unchanged, so this node only alters message history and
        // can sit between any two nodes of the same type.
        value
    }

    /**
     * Wraps a lambda as a node; the lambda runs with the stage execution context as receiver,
     * which gives it llm and environment.
     */
    fun <Input : Any?, Output : Any?> simple(
        execute: suspend LocalAgent.Stage.ExecutionContext.(input: Input) -> Output
    ): LocalAgentNode<Input, Output> = object : LocalAgentNode<Input, Output>() {

        override suspend fun execute(
            context: LocalAgent.Stage.ExecutionContext,
            input: Input
        ): Output = context.execute(input)
    }
}
