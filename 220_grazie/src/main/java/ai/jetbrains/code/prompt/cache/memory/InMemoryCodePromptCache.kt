/*
 * Holds answers in a map keyed by the cache key hash; get and put both lock on the map itself.
 */
package ai.jetbrains.code.prompt.cache.memory

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.cache.model.CodePromptCache
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/** Keeps answers in memory; with [maxEntries] set, the least recently used go first. */
public class InMemoryCodePromptCache(private val maxEntries: Int?) : CodePromptCache {
    /**
     * The third argument, true, orders entries by access, so every get moves its entry to the
     * newest end. A get therefore changes the map, which is why it also takes the lock.
     */
    private val entries = object : LinkedHashMap<String, List<Message.Response>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Message.Response>>?) =
            maxEntries != null && size > maxEntries
    }

    override suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response>? =
        synchronized(entries) { entries[CodePromptCache.key(prompt, tools)] }

    override suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, response: List<Message.Response>) {
        synchronized(entries) { entries[CodePromptCache.key(prompt, tools)] = response }
    }
}
