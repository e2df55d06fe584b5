package ai.grazie.cloud.auth.ktor.api.versions

import ai.grazie.model.auth.GrazieAgent
import ai.grazie.utils.json.JSON
import io.ktor.server.application.ApplicationCall
import kotlinx.serialization.SerializationException

/**
 * The agent a call names in its "Grazie-Agent" header, a JSON object with name and version; null
 * when the header is missing or malformed.
 */
fun ApplicationCall.getGrazieAgent(): GrazieAgent? {
    val header = request.headers["Grazie-Agent"] ?: return null
    return try {
        JSON.parse(GrazieAgent.serializer(), header)
    } catch (e: SerializationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
