package ai.grazie.code.agents.core.exception

/** The agent engine stopped the run with an error instead of a result. */
public class UnexpectedServerException(message: String) : Exception(message)
