package ai.grazie.code.agents.local.agent

abstract class Edge<IncomingOutput, OutgoingInput> {
    abstract val from: LocalAIAgentNode<*, IncomingOutput>
    abstract val to: LocalAIAgentNode<OutgoingInput, *>

    abstract fun condition(output: IncomingOutput): Boolean

    /**
     * The cast is unchecked, so a wrongly typed value fails only later, where condition uses it.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun conditionUnsafe(output: Any?): Boolean = condition(output as IncomingOutput)

    abstract fun transformOutput(output: IncomingOutput): OutgoingInput

    @Suppress("UNCHECKED_CAST")
    internal fun transformOutputUnsafe(output: Any?): Any? = transformOutput(output as IncomingOutput)
}
