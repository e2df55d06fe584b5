package ai.grazie.code.agents.local.features.model

import kotlinx.serialization.Serializable

/** An event that a feature reports, known by [eventId]. */
@Serializable
public abstract class FeatureEventMessage : FeatureMessage {
    public abstract val eventId: String

    override val timestamp: Long = System.currentTimeMillis()

    override val messageType: FeatureMessage.Type = FeatureMessage.Type.Event
}
