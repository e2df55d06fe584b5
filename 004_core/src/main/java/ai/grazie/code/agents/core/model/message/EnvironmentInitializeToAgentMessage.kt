/*
 * Serializable base for initialization messages sent from the environment to the agent; each
 * subclass supplies its own content while the message type is INIT.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
public abstract class EnvironmentInitializeToAgentMessage : EnvironmentToAgentMessage {

    /**
     * Initialized in the base class, so subclasses get INIT without declaring it.
     */
    override val messageType: MessageType = MessageType.INIT

    /**
     * Specific content of initialization message.
     */
    public abstract val content: EnvironmentInitializeToAgentContent
}
