/*
 * Checks a set of platform types. It covers JSON round trips of UUID and Timestamp, the ordering
 * and differences of timestamps, and an immutable attribute map. It also covers how HTTP status
 * codes map to exception subclasses, the capacity and expiry rules of a suspendable cache, and
 * cosine similarity of embeddings.
 */
package ai.grazie.utils

import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.of
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.coroutines.test.runTest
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
        /**
         * A UUID is written as its text and a Timestamp as the plain millisecond number it was
         * made from.
         */
        assertEquals("""{"session":"${message.session.text}","at":1700000000000,"text":"hi"}""", text)
        assertEquals(message, JSON.parse(Message.serializer(), text))
        /**
         * Inserts a key unknown to Message before "text"; JSON.Default must ignore it and decode
         * the same message.
         */
        val newer = text.replace("\"text\"", "\"extra\":1,\"text\"")
        assertEquals(message, JSON.Default.parse(Message.serializer(), newer))
    }

    @Test
    fun timestampsOrderByTime() {
        val earlier = Timestamp.of(1000)
        val later = Timestamp.of(2500)
        assertTrue(earlier < later)
        assertEquals(listOf(earlier, later), listOf(later, earlier).sorted())
        // 2500 minus 1000 gives 1500 milliseconds.
        assertEquals(1500, later.between(earlier).millis)
    }

    @Test
    fun attributesLookUpByKeyNameAndPutLeavesTheOriginal() {
        val temperature = Attributes.Key("llm.parameters.temperature")
        val params = Attributes.empty.put(temperature, Attributes.Value.Double(0.5))
        // A freshly built key with the same name finds the value, so keys match by name. The next
        // line shows that put left the empty attributes unchanged.
        assertEquals(Attributes.Value.Double(0.5), params[Attributes.Key("llm.parameters.temperature")])
        assertNull(Attributes.empty[temperature])
        assertEquals(Attributes.Value.Long(3), params.put(temperature, Attributes.Value.Long(3))[temperature])
    }

    @Test
    fun statusExceptionPicksTheSubclassOfItsStatus() {
        val headers = HeaderCollection.of("Retry-After" to listOf("3"))
        val tooMany = HTTPStatusException.from(429, headers, "slow down")
        assertIs<HTTPStatusException.TooManyRequests>(tooMany)
        // The header was given as "Retry-After" and is found by its lower-case name.
        assertEquals(listOf("3"), tooMany.headers["retry-after"])
        // 503 counts as a server error even with a null message.
        assertTrue(HTTPStatusException.from(503, headers, null).isServerError)
    }

    @Test
    fun cacheDropsTheLeastRecentlyUsedEntryAndExpiredOnes() = runTest {
        val cache = Caching.suspendable<String, Int>(capacity = 2)
        cache.put("a", 1)
        cache.put("b", 2)
        // Reading "a" makes it the most recently used entry, so adding "c" at capacity 2 evicts
        // "b" instead.
        cache.get("a")
        cache.put("c", 3)
        assertEquals(listOf(1, null, 3), listOf(cache.get("a"), cache.get("b"), cache.get("c")))
        // With a time to live of zero, an entry is already expired when read.
        val expiring = Caching.suspendable<String, Int>(capacity = 2, timeToLiveMillis = 0)
        expiring.put("a", 1)
        assertNull(expiring.get("a"))
    }

    @Test
    fun embeddingSimilarityIsTheCosine() {
        // (3,4) and (6,8) point the same way, giving 1. The dot product of (3,4) and (-4,3) is -12
        // + 12 = 0, so they are perpendicular, giving 0.
        val a = DoubleTextEmbedding(doubleArrayOf(3.0, 4.0))
        assertEquals(1.0, a.similarity(DoubleTextEmbedding(doubleArrayOf(6.0, 8.0))), 1e-9)
        assertEquals(0.0, a.similarity(DoubleTextEmbedding(doubleArrayOf(-4.0, 3.0))), 1e-9)
    }
}
