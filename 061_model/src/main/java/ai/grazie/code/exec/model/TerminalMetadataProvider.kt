package ai.grazie.code.exec.model

/**
 * Facts about the terminal that commands run in: its shell, working directory, user and home.
 */
interface TerminalMetadataProvider<Path> {
    /**
     * Null when the shell is not known.
     */
    fun shell(): String?

    fun current(): Path

    fun user(): String

    fun userhome(): Path
}
