package ai.grazie.model.llm.data.stream

/** A piece of a streamed LLM answer. */
public sealed interface LLMStreamData

/** A piece of the answer's text. */
public data class LLMStreamText(val content: String) : LLMStreamData

/** A piece of a function call (older protocol): a [name] on the first piece, argument text in [content]. */
public data class LLMStreamFunctionCall(val name: String?, val content: String) : LLMStreamData

/** A piece of the tool call [id]: the [name] on its first piece, argument text in [content]. */
public data class LLMStreamToolCall(val id: String?, val name: String?, val content: String) : LLMStreamData

/** What the service tells besides the answer. */
public sealed interface LLMStreamMetaData : LLMStreamData

/** Why the answer ended, e.g. "stop" or "tool_calls". */
public data class LLMStreamFinishMetaData(val reason: String) : LLMStreamMetaData

/** The user's credits after the request: [spent] of [max], [current] left. */
public data class LLMStreamQuotaMetaData(val spent: Double, val max: Double, val current: Double) : LLMStreamMetaData
