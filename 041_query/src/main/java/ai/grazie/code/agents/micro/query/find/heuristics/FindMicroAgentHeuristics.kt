package ai.grazie.code.agents.micro.query.find.heuristics

internal object FindMicroAgentHeuristics {
    // A single word is always an entity; otherwise keep identifier-like words
    // (several upper-case letters, or containing '_' or '-').
    fun entities(text: String): List<String> {
        val words = words(text)

        if (words.size == 1) return listOf(words.single())
        else return words.filter {
            // "Hello" (one capital) is dropped; "getURL" (four) is kept.
            val c = it.count { char -> char.isUpperCase() }

            c >= 2 || it.contains("_") || it.contains("-")
        }
    }

    /**
     * Splits on single spaces only, so tabs and newlines stay inside words.
     */
    fun words(text : String) = text.split(" ").map { it.trim('.', '!', '?') }.filter { it.isNotBlank() }
}
