package ai.grazie.code.agents.ideformer.model.message

/**
 * Sealed interface representing the content of an environment message.
 *
 * Each implementation represents a different kind of environment message content.
 *
 * All content types include the identifier of the agent concerned and a message.
 */
public sealed interface IdeFormerEnvironmentMessageContent {

    /** The unique identifier of the agent */
    public val agentId: String

    /** The message content */
    public val message: String
}
