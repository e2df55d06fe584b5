package ai.grazie.utils

import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.of
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlatformTypesTest {
    @Serializable
    data class Message(val session: UUID, val at: Timestamp?, val text: String)

    @Test
    fun jsonRoundTripKeepsUuidAndTimestampAndSkipsUnknownKeys() {
        val message = Message(UUID.random(), Timestamp.of(1_700_000_000_000), "hi")
        val text = JSON.string(message)
        assertEquals("""{"session":"${message.session.text}","at":1700000000000,"text":"hi"}""", text)
        assertEquals(message, JSON.parse(Message.serializer(), text))
        val newer = text.replace("\"text\"", "\"extra\":1,\"text\"")
        assertEquals(message, JSON.Default.parse(Message.serializer(), newer))
    }

    @Test
    fun timestampsOrderByTime() {
        val earlier = Timestamp.of(1000)
        val later = Timestamp.of(2500)
        assertTrue(earlier < later)
        assertEquals(listOf(earlier, later), listOf(later, earlier).sorted())
        assertEquals(1500, later.between(earlier).millis)
    }

    @Test
    fun attributesLookUpByKeyNameAndPutLeavesTheOriginal() {
        val temperature = Attributes.Key("llm.parameters.temperature")
        val params = Attributes.empty.put(temperature, Attributes.Value.Double(0.5))
        assertEquals(Attributes.Value.Double(0.5), params[Attributes.Key("llm.parameters.temperature")])
        assertNull(Attributes.empty[temperature])
        assertEquals(Attributes.Value.Long(3), params.put(temperature, Attributes.Value.Long(3))[temperature])
    }

    @Test
    fun statusExceptionPicksTheSubclassOfItsStatus() {
        val headers = HeaderCollection.of("Retry-After" to listOf("3"))
        val tooMany = HTTPStatusException.from(429, headers, "slow down")
        assertIs<HTTPStatusException.TooManyRequests>(tooMany)
        assertEquals(listOf("3"), tooMany.headers["retry-after"])
        assertTrue(HTTPStatusException.from(503, headers, null).isServerError)
    }
}
