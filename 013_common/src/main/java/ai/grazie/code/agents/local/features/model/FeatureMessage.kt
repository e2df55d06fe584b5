package ai.grazie.code.agents.local.features.model

/** What a feature reports, at [timestamp] (epoch milliseconds). */
public interface FeatureMessage {
    public val timestamp: Long

    public val messageType: Type

    public enum class Type(public val value: String) {
        Message("message"),
        Event("event"),
    }
}
