/*
 * Models profiler events as feature messages, with one serializable record each for a node visit,
 * an LLM call and a strategy run. Each record carries a Profiling.Consumption and a message type.
 */
package ai.grazie.code.agents.local.features.profiling.feature

import ai.grazie.code.agents.local.features.model.FeatureMessage
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Being sealed, a `when` over ProfilerMessage is exhaustive across the three records below.
 */
public sealed interface ProfilerMessage : FeatureMessage {

    /**
     * The timestamp defaults to epoch milliseconds at the moment of construction unless the caller
     * supplies one.
     */
    @Serializable
    public data class NodeVisitProfile(
        val node: String,
        val stats: Profiling.Consumption,
        override val messageType: FeatureMessage.Type,
        override val timestamp: Long = Clock.System.now().toEpochMilliseconds()
    ) : ProfilerMessage

    @Serializable
    public data class LLMCallProfile(
        val promptID: String,
        val toolsCount: Int,
        val stats: Profiling.Consumption,
        override val messageType: FeatureMessage.Type,
        override val timestamp: Long = Clock.System.now().toEpochMilliseconds()
    ) : ProfilerMessage

    @Serializable
    public data class StrategyRunProfile(
        val strategyName: String,
        val stats: Profiling.Consumption,
        override val messageType: FeatureMessage.Type,
        override val timestamp: Long = Clock.System.now().toEpochMilliseconds()
    ) : ProfilerMessage
}
