package ai.grazie.code.agents.local.features.provider

import ai.grazie.code.agents.local.features.model.FeatureMessage

/** Receives the messages of features, e.g. to log them. */
public interface FeatureMessageProcessor {
    public fun onMessage(message: FeatureMessage)
}
