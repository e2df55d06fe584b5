/*
 * Helpers that throw IllegalStateException when a local agent gets an initialize message it cannot
 * handle.
 */
package ai.grazie.code.agents.local.engine

internal fun unexpectedIdeFormerMessage(): Nothing {
    error("Unexpected IdeFormerEnvironmentInitialize message for local agent")
}

internal fun unexpectedDoubleInitialization(): Nothing {
    error("Unexpected LocalAgentEnvironmentInitialize message in the middle of execution")
}
