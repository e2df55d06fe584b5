/*
 * Stores each prompt's list of answers as a JSON file named by the cache key hash, and does all
 * reading and writing on the IO dispatcher. get and put derive the same file name from the prompt
 * and the tools, so a put is visible to later gets, including gets from another instance on the
 * same directory.
 */
package ai.jetbrains.code.prompt.cache.files

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.cache.model.CodePromptCache
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

/** Keeps answers as JSON files in [directory], one file a prompt. */
public class FileCodePromptCache(private val directory: Path) : CodePromptCache {
    private val serializer = ListSerializer(Message.Response.serializer())

    private fun file(prompt: Prompt, tools: List<ToolDescriptor>) = directory.resolve(CodePromptCache.key(prompt, tools) + ".json")

    override suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response>? = withContext(Dispatchers.IO) {
        val file = file(prompt, tools)
        if (Files.exists(file)) Json.decodeFromString(serializer, Files.readString(file)) else null
    }

    override suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, response: List<Message.Response>) {
        withContext(Dispatchers.IO) {
            // Runs on every put, so the directory does not have to exist beforehand; writeString
            // then creates the file or replaces an existing one.
            Files.createDirectories(directory)
            Files.writeString(file(prompt, tools), Json.encodeToString(serializer, response))
        }
    }
}
