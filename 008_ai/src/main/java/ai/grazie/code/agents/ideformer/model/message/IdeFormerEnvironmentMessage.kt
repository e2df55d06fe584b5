package ai.grazie.code.agents.ideformer.model.message

import kotlinx.serialization.Serializable

/**
 * A sealed interface representing all possible environment messages.
 *
 * Each message type is represented by a subclass of this interface.
 */
@Serializable
public sealed interface IdeFormerEnvironmentMessage
