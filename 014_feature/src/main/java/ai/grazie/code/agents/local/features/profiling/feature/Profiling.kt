package ai.grazie.code.agents.local.features.profiling.feature

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.utils.mpp.time.Timestamp

/**
 * Quota is read before the clock, so the timestamp follows that lookup.
 */
suspend fun LocalAgentStageContext.stats(): Profiling.State {
    val quota = llm.getQuotaInfo()
    val timestamp = Timestamp.now()
    return Profiling.State(quota, timestamp)
}

/**
 * The block is not suspending, so it cannot call suspend functions.
 */
suspend fun LocalAgentStageContext.measure(
    block: LocalAgentStageContext.() -> Unit
): Profiling.Consumption {
    val statsBefore = stats()
    block(this)
    // Elapsed time covers the block plus this second quota lookup.
    val statsAfter = stats()
    return consumption(statsBefore, statsAfter)
}

// Spent quota is only known when both snapshots carry quota stats
private fun consumption(from: Profiling.State, to: Profiling.State): Profiling.Consumption =
    Profiling.Consumption(
        to.quotaStats?.spent?.let { spentAfter ->
            from.quotaStats?.spent?.let { spentBefore -> spentAfter - spentBefore }
        },
        to.timestamp.between(from.timestamp)
    )
