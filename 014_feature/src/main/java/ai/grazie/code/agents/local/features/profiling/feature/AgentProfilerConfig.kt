/*
 * Configuration for the profiling feature, adding no settings beyond FeatureConfig.
 */
package ai.grazie.code.agents.local.features.profiling.feature

import ai.grazie.code.agents.local.features.config.FeatureConfig

class AgentProfilerConfig : FeatureConfig()
