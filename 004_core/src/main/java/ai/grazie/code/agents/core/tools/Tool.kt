package ai.grazie.code.agents.core.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A tool that an agent offers to the LLM: the LLM reads the [descriptor] and calls the tool with JSON
 * arguments, which are decoded by [argsSerializer] and handed to [execute].
 */
public abstract class Tool<TArgs : Tool.Args, TResult : ToolResult> {
    public abstract val argsSerializer: KSerializer<TArgs>

    /** Set by tools whose result is itself serializable; the runtime does not need it. */
    public open val resultSerializer: KSerializer<TResult>? = null

    public abstract val descriptor: ToolDescriptor

    public val name: String get() = descriptor.name

    public abstract suspend fun execute(args: TArgs): TResult

    /** Runs the tool on [args] that were decoded by this tool's [argsSerializer]. */
    @Suppress("UNCHECKED_CAST")
    public suspend fun executeUnsafe(args: Args): TResult = execute(args as TArgs)

    public fun decodeArgs(args: JsonObject): TArgs = json.decodeFromJsonElement(argsSerializer, args)

    public fun encodeArgs(args: TArgs): JsonObject = json.encodeToJsonElement(argsSerializer, args).jsonObject

    /** Arguments of a tool call. */
    public interface Args

    /** Arguments of a tool that takes none. */
    @Serializable
    public data object EmptyArgs : Args

    /** A plain text result. */
    @Serializable
    public data class StringResult(val result: String) : ToolResult {
        public constructor(error: Exception) : this("Error: ${error.message}")

        override fun toStringDefault(): String = result
    }

    public companion object {
        /** Decodes the LLM's arguments, which may hold keys the tool does not know. */
        public val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

        /** The result as the tool gave it. */
        public fun defaultResult(args: Args, result: ToolResult): Result<ToolResult> = Result.success(result)
    }
}
