/*
 * Two helpers that each throw IllegalStateException through error() on an unexpected
 * initialization message for a local agent.
 */
package ai.grazie.code.agents.local.engine

public fun unexpectedIdeFormerMessage(): Nothing {
    error("Unexpected IdeFormerEnvironmentInitialize message for local agent")
}

public fun unexpectedDoubleInitialization(): Nothing {
    error("Unexpected LocalAgentEnvironmentInitialize message in the middle of execution")
}
