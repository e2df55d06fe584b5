package ai.grazie.code.agents.local.features.config

import ai.grazie.code.agents.local.features.provider.FeatureMessageProcessor

/** What a feature is configured with: the processors that receive its messages. */
public abstract class FeatureConfig {
    private val processors = mutableListOf<FeatureMessageProcessor>()

    public val messageProcessor: List<FeatureMessageProcessor> get() = processors

    public fun addMessageProcessor(processor: FeatureMessageProcessor) {
        processors += processor
    }
}
