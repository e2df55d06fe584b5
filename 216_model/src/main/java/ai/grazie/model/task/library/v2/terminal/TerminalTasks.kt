/*
 * Builds calls of four terminal tasks: explaining a command, fixing a failed command, predicting
 * the next command from a prefix, and turning a request in words into a command. Each Schema
 * reuses shared keys for the device, the terminal and, in all but the fix task, the history, and
 * adds one key of its own. Each default puts that own key first in the ordered parameter map.
 */
package ai.grazie.model.task.library.v2.terminal

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata
import ai.grazie.model.task.library.v2.Default

/**
 * Defined once at top level, so every Schema below points at the same Key objects and the tasks
 * send these values under the same names.
 */
private val device = TaskParameters.Key("device", DeviceMetadata.serializer())
private val terminal = TaskParameters.Key("terminal", TerminalMetadata.serializer())
private val history = TaskParameters.Key("history", TerminalHistory.serializer())

/** Explains a terminal [command][Schema.command]. */
public object TerminalExplainCommandTask {
    public val name: TaskName = TaskName("terminal-explain-command")

    public object Schema {
        // Written with the package name because inside Schema the plain name device would mean
        // this property itself, not the top-level key.
        public val device: TaskParameters.Key<DeviceMetadata> = ai.grazie.model.task.library.v2.terminal.device
        public val terminal: TaskParameters.Key<TerminalMetadata> = ai.grazie.model.task.library.v2.terminal.terminal
        public val history: TaskParameters.Key<TerminalHistory> = ai.grazie.model.task.library.v2.terminal.history
        // A plain string key, unlike the fix task's key of the same name, which holds a whole
        // history entry.
        public val command: TaskParameters.Key<String> = TaskParameters.Key.string("command")
    }

    public fun default(device: DeviceMetadata, terminal: TerminalMetadata, history: TerminalHistory, command: String): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build {
            add(Schema.command, command)
            add(Schema.device, device)
            add(Schema.terminal, terminal)
            add(Schema.history, history)
        })
}

/** Fixes a terminal command that failed. */
public object TerminalFixCommandTask {
    public val name: TaskName = TaskName("terminal-fix-command")

    public object Schema {
        public val device: TaskParameters.Key<DeviceMetadata> = ai.grazie.model.task.library.v2.terminal.device
        public val terminal: TaskParameters.Key<TerminalMetadata> = ai.grazie.model.task.library.v2.terminal.terminal
        // Has the same name, command, as the explain task's key but a HistoryEntry serializer. Its
        // value is a JSON object with command, output, error and code, so decoding it with a
        // String key fails.
        public val command: TaskParameters.Key<TerminalHistory.HistoryEntry> = TaskParameters.Key("command", TerminalHistory.HistoryEntry.serializer())
    }

    /**
     * There is no history key: the call carries only the failed entry, the device and the
     * terminal.
     */
    public fun default(device: DeviceMetadata, terminal: TerminalMetadata, command: TerminalHistory.HistoryEntry): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build {
            add(Schema.command, command)
            add(Schema.device, device)
            add(Schema.terminal, terminal)
        })
}

/** Predicts the next command from its [prefix][Schema.prefix]. */
public object TerminalPredictNextCommandTask {
    public val name: TaskName = TaskName("terminal-predict-next-command")

    public object Schema {
        public val device: TaskParameters.Key<DeviceMetadata> = ai.grazie.model.task.library.v2.terminal.device
        public val terminal: TaskParameters.Key<TerminalMetadata> = ai.grazie.model.task.library.v2.terminal.terminal
        public val history: TaskParameters.Key<TerminalHistory> = ai.grazie.model.task.library.v2.terminal.history
        public val prefix: TaskParameters.Key<String> = TaskParameters.Key.string("prefix")
    }

    /**
     * terminalhistory and _prefix are the history and the prefix. The prefix is added first, then
     * the device, terminal and history, which is the order values iterates in.
     */
    public fun default(device: DeviceMetadata, terminal: TerminalMetadata, terminalhistory: TerminalHistory, _prefix: String): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build {
            add(Schema.prefix, _prefix)
            add(Schema.device, device)
            add(Schema.terminal, terminal)
            add(Schema.history, terminalhistory)
        })
}

/** Turns a [request][Schema.request] in words into a command. */
public object TerminalTextToCommandTask {
    public val name: TaskName = TaskName("terminal-text-to-command")

    public object Schema {
        public val device: TaskParameters.Key<DeviceMetadata> = ai.grazie.model.task.library.v2.terminal.device
        public val terminal: TaskParameters.Key<TerminalMetadata> = ai.grazie.model.task.library.v2.terminal.terminal
        public val history: TaskParameters.Key<TerminalHistory> = ai.grazie.model.task.library.v2.terminal.history
        public val request: TaskParameters.Key<String> = TaskParameters.Key.string("request")
    }

    /**
     * Has the same shape as the predict task, with request in place of prefix. An empty history is
     * still sent, as an object whose entries array is empty.
     */
    public fun default(device: DeviceMetadata, terminal: TerminalMetadata, terminalhistory: TerminalHistory, _request: String): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build {
            add(Schema.request, _request)
            add(Schema.device, device)
            add(Schema.terminal, terminal)
            add(Schema.history, terminalhistory)
        })
}
