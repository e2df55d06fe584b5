package ai.grazie.code.agents

/** The state of an agent's run over the project at a root of type [Path]. */
public sealed interface AiAgentState<out Path> {
    /** The agent works on [root]: [progressTitle] says what it does, [progressMessage] on what. */
    public data class InProgress<Path>(val root: Path, val progressTitle: String, val progressMessage: String = "") : AiAgentState<Path>

    /** The agent is done with [root]. */
    public data class Completed<Path>(val root: Path) : AiAgentState<Path>

    /** The run failed with [message]; [debugInfo] tells more. */
    public data class Error(val message: String, val debugInfo: String? = null) : AiAgentState<Nothing>
}
