package ai.grazie.code.agents.ideformer.executable.exception

/**
 * Thrown when no IdeFormer executable is published for the device's processor architecture.
 */
class UnsupportedArchitectureException : IllegalStateException("The IdeFormer executable does not support this processor architecture")
