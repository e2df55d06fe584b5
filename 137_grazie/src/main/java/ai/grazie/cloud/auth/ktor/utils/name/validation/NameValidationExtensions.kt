/*
 * Runs the agent validator and passes any error message to a suspending callback.
 */
package ai.grazie.cloud.auth.ktor.utils.name.validation

import ai.grazie.model.auth.GrazieAgent

internal suspend fun GrazieAgent.validate(handleError: suspend (String) -> Unit) {
    // A null result skips handleError, so the callback runs only with a message.
    GrazieAgentValidator.validate(this)?.let { error ->
        handleError(error)
    }
}
