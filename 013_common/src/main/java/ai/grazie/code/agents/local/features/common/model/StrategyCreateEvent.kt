/*
 * Carries a strategy name as a serializable feature event message.
 */
package ai.grazie.code.agents.local.features.common.model

import ai.grazie.code.agents.local.features.model.FeatureEventMessage

import kotlinx.serialization.Serializable

/**
 * eventId defaults to "StrategyCreateEvent", so callers usually pass only strategyName.
 */
@Serializable
public data class StrategyCreateEvent(
    public val strategyName: String,
    override val eventId: String = "StrategyCreateEvent"
) : FeatureEventMessage()
