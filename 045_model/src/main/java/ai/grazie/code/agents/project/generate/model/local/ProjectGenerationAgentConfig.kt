/*
 * Holds settings with defaults of three retries and a 0.48-second throttle.
 */
package ai.grazie.code.agents.project.generate.model.local

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class ProjectGenerationAgentConfig(
    val numberOfRetries: Int = 3,
    val throttle: Duration = 0.48.toDuration(DurationUnit.SECONDS),
)
