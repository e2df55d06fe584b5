package ai.grazie.code.agents.local.features

import ai.grazie.code.agents.local.agent.LocalAgentStorageKey
import ai.grazie.code.agents.local.features.config.FeatureConfig

/** A feature that can be installed into an agent: it intercepts the agent's steps through the pipeline. */
public interface KotlinAIAgentFeature<Config : FeatureConfig, Feature> {
    public val key: LocalAgentStorageKey<Feature>

    public fun createInitialConfig(): Config

    /** Registers the feature's interceptors, configured by [config], in [pipeline]. */
    public fun install(config: Config, pipeline: AIAgentPipeline)
}
