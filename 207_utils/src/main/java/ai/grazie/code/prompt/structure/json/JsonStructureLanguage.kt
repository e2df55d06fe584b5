/*
 * Turns values into JSON text and back through kotlinx.serialization with one shared Json
 * configuration. Parsing first strips a code fence, so fenced and bare answers decode alike.
 */
package ai.grazie.code.prompt.structure.json

import ai.grazie.code.prompt.structure.StructureLanguage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Structures written as JSON; an answer may wrap it in a Markdown code fence. */
public class JsonStructureLanguage(public val json: Json = defaultJson) : StructureLanguage {
    override val id: String = "JSON"

    override fun <T> pretty(value: T, serializer: KSerializer<T>): String = json.encodeToString(serializer, value)

    override fun <T> parse(text: String, serializer: KSerializer<T>): T = json.decodeFromString(serializer, unfence(text))

    private fun unfence(text: String): String {
        val trimmed = text.trim()
        // This matches only when the whole trimmed text is one fence with a letters-only tag. For
        // example, "```json\n{}\n```" yields "{}"; any other text is parsed as trimmed.
        val fenced = Regex("^```[a-zA-Z]*\\s*\\n(.*)\\n\\s*```$", RegexOption.DOT_MATCHES_ALL).find(trimmed)
        return fenced?.groupValues?.get(1) ?: trimmed
    }

    public companion object {
        public val defaultJson: Json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
        }
    }
}
