package ai.grazie.code.agents.memory

import ai.grazie.code.agents.memory.chunk.MemoryChunk

/**
 * Represents a memory space
 */
public interface Memory {

    /**
     * Search the memory by its text
     */
    public suspend fun search(query: String, limit: Int = 5): List<MemoryChunk>

    /**
     * Find chunks in memory by their tags
     */
    public suspend fun tags(tags: List<String>, matchAll: Boolean = false, limit: Int = 5): List<MemoryChunk>

    /**
     * Split the text into chunks and store them in memory
     */
    public suspend fun store(content: String): List<MemoryChunk>

    /**
     * Save the chunk in memory
     */
    public suspend fun store(chunk: MemoryChunk): MemoryChunk

    /**
     * Clear all the data from memory
     */
    public suspend fun clear()
}
