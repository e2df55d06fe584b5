/*
 * Lazily builds a message embedding the refined result's string form.
 */
package ai.grazie.code.agents.micro.query.find

internal class RefinedResultsMessage(private val refined: FindMicroAgent.AgentInternalResult) : Function0<String> by {
    "Got following refined results $refined"
}
