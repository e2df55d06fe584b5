/*
 * Measures how much quota and elapsed time each node visit, LLM call and strategy run uses, and
 * reports each measurement to the configured message processors. Installing the companion feature
 * creates one Profiling whose maps hold State snapshots taken by pipeline interceptors. A
 * before-hook stores a State and the matching after-hook stores another, subtracts the two and
 * emits a ProfilerMessage. Nodes are keyed by node, LLM calls by prompt id and strategies by name,
 * so each after-hook needs its before-hook to have run for the same key.
 */
package ai.grazie.code.agents.local.features.profiling.feature

import ai.grazie.code.agents.local.agent.LocalAgentStorageKey
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.features.KotlinAIAgentFeature
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.features.model.FeatureMessage
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.time.Duration
import ai.grazie.utils.mpp.time.Timestamp
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.serialization.Serializable

class Profiling {
    /**
     * Node snapshots; visiting the same node again overwrites its earlier entries.
     */
    private val stateBeforeNode = mutableMapOf<LocalAgentNode<*, *>, State>()
    private val stateAfterNode = mutableMapOf<LocalAgentNode<*, *>, State>()
    /**
     * Keyed by prompt id and written by both the plain and the tool-calling LLM hooks.
     */
    private val stateBeforeLLMCall = mutableMapOf<String, State>()
    private val stateAfterLLMCall = mutableMapOf<String, State>()
    /**
     * Strategy snapshots keyed by strategy name; these store only a timestamp and a null quota.
     */
    private var stateBeforeAgentRun = mutableMapOf<String, State>()
    private var stateAfterAgentRun = mutableMapOf<String, State>()

    /**
     * One reading taken at a single moment; quotaStats is null when no quota was read.
     */
    data class State(val quotaStats: CodePromptExecutor.Quota?, val timestamp: Timestamp)

    /**
     * Difference between two States; spentCredits stays null unless both had spent quota, e.g.
     * spent 10.0 before and 12.5 after gives 2.5.
     */
    @Serializable
    data class Consumption(val spentCredits: Double?, val spentTime: Duration)

    companion object Feature : KotlinAIAgentFeature<AgentProfilerConfig, Profiling> {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.agents.local.features.profiling.feature.Profiling")

        override val key: LocalAgentStorageKey<Profiling> = LocalAgentStorageKey("code-agents-local-features-tracing")

        override fun createInitialConfig(): AgentProfilerConfig = AgentProfilerConfig()

        override fun install(config: AgentProfilerConfig, pipeline: AIAgentPipeline) {
            // One instance per install, so these maps belong to this pipeline alone.
            val feature = Profiling()

            pipeline.interceptStrategyStarted(this, feature) {
                val name = strategy.name

                feature.stateBeforeAgentRun[name] = State(null, Timestamp.now())
            }

            // Needs the before-node snapshot for this node, or the !! throws; each message
            // processor receives its own NodeVisitProfile.
            pipeline.interceptAfterNode(this, feature) { _, node, context, _, _ ->
                feature.stateAfterNode[node] = context.stats()

                config.messageProcessor.forEach { messageProcessor ->
                    messageProcessor.onMessage(
                        ProfilerMessage.NodeVisitProfile(
                            node.name,
                            feature.stateBeforeNode[node]!!.consumption(feature.stateAfterNode[node]!!),
                            FeatureMessage.Type.Message
                        )
                    )
                }
            }

            pipeline.interceptBeforeNode(this, feature) { _, node, context, _ ->
                feature.stateBeforeNode[node] = context.stats()
            }

            pipeline.interceptBeforeLLMCallWithTools(this, feature) { prompt, _ ->
                feature.stateBeforeLLMCall[prompt.id] = context.stats()
            }

            pipeline.interceptBeforeLLMCall(this, feature) { prompt ->
                feature.stateBeforeLLMCall[prompt.id] = context.stats()
            }

            // Reports how many tools were offered; the plain after-LLM hook below reports 0
            // instead.
            pipeline.interceptAfterLLMCallWithTools(this, feature) { prompt, _, tools ->
                feature.stateAfterLLMCall[prompt.id] = context.stats()

                config.messageProcessor.forEach { messageProcessor ->
                    messageProcessor.onMessage(
                        ProfilerMessage.LLMCallProfile(
                            prompt.id,
                            tools.size,
                            feature.stateBeforeLLMCall[prompt.id]!!.consumption(feature.stateAfterLLMCall[prompt.id]!!),
                            FeatureMessage.Type.Message
                        )
                    )
                }
            }

            pipeline.interceptAfterLLMCall(this, feature) { prompt, _ ->
                feature.stateAfterLLMCall[prompt.id] = context.stats()

                config.messageProcessor.forEach { messageProcessor ->
                    messageProcessor.onMessage(
                        ProfilerMessage.LLMCallProfile(
                            prompt.id,
                            0,
                            feature.stateBeforeLLMCall[prompt.id]!!.consumption(feature.stateAfterLLMCall[prompt.id]!!),
                            FeatureMessage.Type.Message
                        )
                    )
                }
            }

            // The start snapshot for this name must exist; since both snapshots lack quota, the
            // profile carries only elapsed time and null credits.
            pipeline.interceptStrategyFinished(this, feature) { _ ->
                val name = strategy.name

                feature.stateAfterAgentRun[name] = State(null, Timestamp.now())

                config.messageProcessor.forEach { messageProcessor ->
                    messageProcessor.onMessage(
                        ProfilerMessage.StrategyRunProfile(
                            name,
                            feature.stateBeforeAgentRun[name]!!.consumption(feature.stateAfterAgentRun[name]!!),
                            FeatureMessage.Type.Message
                        )
                    )
                }
            }
        }
    }
}

/**
 * Queries quota before reading the clock, so the timestamp falls after the quota call completes.
 */
suspend fun LocalAgentStageContext.stats(): Profiling.State {
    val quota = llm.getQuotaInfo()
    val timestamp = Timestamp.now()
    return Profiling.State(quota, timestamp)
}

/**
 * Brackets a non-suspending block between two snapshots and returns the quota and time spent
 * across it, including the second quota query.
 */
suspend fun LocalAgentStageContext.measure(
    block: LocalAgentStageContext.() -> Unit
): Profiling.Consumption {
    val statsBefore = stats()
    block(this)
    val statsAfter = stats()
    return statsBefore.consumption(statsAfter)
}

// Spent quota is only known when both snapshots carry quota stats
private fun Profiling.State.consumption(to: Profiling.State): Profiling.Consumption =
    Profiling.Consumption(
        to.quotaStats?.spent?.let { spentAfter ->
            quotaStats?.spent?.let { spentBefore -> spentAfter - spentBefore }
        },
        to.timestamp.between(timestamp)
    )
