package ai.grazie.code.agents.ideformer.executable.exception

/**
 * Thrown when no IdeFormer executable is published for the device's operating system.
 */
class UnsupportedOsException : IllegalStateException("The IdeFormer executable does not support this operating system")
