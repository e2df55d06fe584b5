package ai.grazie.code.features.terminal.utils

import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.model.task.library.terminal.TerminalHistory

/** The last [count] commands of the terminal's history, oldest first, as tasks take them. */
fun historyForTasks(history: TerminalHistoryProvider, count: Int): List<TerminalHistory.HistoryEntry> =
    history.history().takeLast(count).map { TerminalHistory.HistoryEntry(it.command, it.output, it.error, it.code) }

@JvmName("historyForTasksOf")
fun TerminalHistoryProvider.historyForTasks(count: Int): List<TerminalHistory.HistoryEntry> = historyForTasks(this, count)
