package ai.grazie.code.exec.model

/**
 * The commands run in the terminal so far, oldest first.
 */
interface TerminalHistoryProvider {
    fun history(): List<HistoryEntry>

    data class HistoryEntry(
        val command: String,
        val output: String,
        val error: String,
        val code: Int,
    ) {
        val isError: Boolean get() = code != 0
    }
}
