package ai.grazie.model.task.library.terminal

import kotlinx.serialization.Serializable

/** The machine a terminal runs on: its [os] and [architecture]. */
@Serializable
public data class DeviceMetadata(val os: String, val architecture: String)

/** A terminal: its [shell], [currentDirectory], [user] and the user's [userHome]. */
@Serializable
public data class TerminalMetadata(val shell: String?, val currentDirectory: String, val user: String, val userHome: String)

/** The commands run so far, oldest first. */
@Serializable
public data class TerminalHistory(val entries: List<HistoryEntry>) {
    /** A run [command] with its [output], [error] text and exit [code]. */
    @Serializable
    public data class HistoryEntry(val command: String, val output: String, val error: String, val code: Int)
}
