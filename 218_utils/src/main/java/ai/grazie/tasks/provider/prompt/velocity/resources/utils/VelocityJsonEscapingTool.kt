/*
 * Escapes text so it can be placed inside a JSON string literal.
 */
package ai.grazie.tasks.provider.prompt.velocity.resources.utils

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

public object VelocityJsonEscapingTool {
    public fun escape(text: String): String {
        // JSON encoding wraps the text in double quotes, which are then stripped.
        return Json.encodeToString(String.serializer(), text).removeSurrounding("\"")
    }
}
