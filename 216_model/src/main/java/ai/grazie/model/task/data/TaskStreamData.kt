package ai.grazie.model.task.data

/** A piece of a streamed task answer; [content] is its text, empty for metadata. */
public sealed interface TaskStreamData {
    public val content: String
}

public data class TaskStreamText(override val content: String) : TaskStreamData

/** A piece of a function call: a [name] on the first piece, argument text in [content]. */
public data class TaskStreamFunctionCall(val name: String?, override val content: String) : TaskStreamData

/** The user's credits after the call: [spent] of [max], [current] left. */
public data class TaskStreamQuotaMetaData(val spent: Double, val max: Double, val current: Double) : TaskStreamData {
    override val content: String get() = ""
}

/** How the call ended, e.g. "stop". */
public data class TaskStreamExecutionMetadata(val finishReason: String) : TaskStreamData {
    override val content: String get() = ""
}
