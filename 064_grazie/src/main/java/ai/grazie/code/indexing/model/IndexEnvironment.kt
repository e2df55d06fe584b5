/*
 * Models the environment an index belongs to, either the single stable one or a benchmark tied to
 * a client id, and converts it to and from JSON. Writing always produces the object form carrying
 * a "_type" name. Reading accepts that form or a plain id string. Any input it cannot match falls
 * back to Stable after logging a warning.
 */
package ai.grazie.code.indexing.model

import ai.grazie.utils.StringValueClassSerializer
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

@Serializable(with = IndexEnvironment.Serializer::class)
sealed class IndexEnvironment {
    @Serializable
    object Stable : IndexEnvironment() {
        override val id = "stable"
    }

    /**
     * @param clientId identifier of the client; the id is [BENCH_PREFIX] followed by it
     */
    @Serializable
    data class Benchmark(val clientId: String) : IndexEnvironment() {
        /**
         * For clientId "abc" the id is "bench_abc"; an empty clientId gives just "bench_".
         */
        override val id = "$BENCH_PREFIX$clientId"
    }

    abstract val id: String

    override fun toString() = id

    companion object {
        internal const val BENCH_PREFIX: String = "bench_"
        val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.indexing.model.IndexEnvironment")
    }

    internal object Serializer : KSerializer<IndexEnvironment> {
        /**
         * Built around the id string conversion; this serializer only reads its descriptor.
         */
        private object StringSerializer : StringValueClassSerializer<IndexEnvironment>(
            serialName = "IndexEnvironment",
            createFromString = { typeName -> createFromTypeString(typeName) },
            toString = { env -> env.id }
        )

        override val descriptor: SerialDescriptor = StringSerializer.descriptor

        /**
         * Requires a JSON encoder, since the cast fails on any other format; the value is written
         * in the object form, not as the id string.
         */
        override fun serialize(encoder: Encoder, value: IndexEnvironment) =
            (encoder as JsonEncoder).encodeJsonElement(oldFormatJsonObject(value))

        // Accepts both the plain id string and the old object format with a "_type" field
        override fun deserialize(decoder: Decoder): IndexEnvironment {
            // The whole element is read first so that its shape decides which of the two formats
            // to parse.
            val element: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
            return if (element is JsonPrimitive && element.isString) {
                val typeString: String = element.content
                createFromTypeString(typeString)
            } else if (element is JsonObject && "_type" in element) {
                val typeValue: String = element["_type"]?.jsonPrimitive?.content ?: ""

                // Matches the full type names written by oldFormatJsonObject.
                when (typeValue) {
                    "ai.grazie.code.indexing.model.IndexEnvironment.Benchmark" -> {
                        // A missing clientId becomes an empty string, giving the id "bench_".
                        val clientId: String = element["clientId"]?.jsonPrimitive?.content ?: ""
                        Benchmark(clientId = clientId)
                    }

                    "ai.grazie.code.indexing.model.IndexEnvironment.Stable" -> Stable

                    else -> {
                        logger.warning { "Unexpected type: $typeValue, retrieved. Use default label instead: ${Stable.id}" }
                        Stable
                    }
                }
            } else {
                logger.warning { "Unexpected type retrieved: $element, use default value for label: ${Stable.id}" }
                Stable
            }
        }

        /**
         * Parses an id: "bench_abc" yields Benchmark("abc"), "stable" yields Stable, and any other
         * string, such as "prod", is logged and mapped to Stable; the prefix test runs first, so
         * every string starting with "bench_" becomes a benchmark.
         */
        internal fun createFromTypeString(typeName: String): IndexEnvironment =
            if (typeName.startsWith(BENCH_PREFIX)) {
                Benchmark(clientId = typeName.removePrefix(BENCH_PREFIX))
            } else if (typeName == Stable.id) {
                Stable
            } else {
                logger.warning { "Unable to deserialize environment $typeName, return default label: $Stable" }
                Stable
            }

        /**
         * Builds the object that the JsonObject branch of deserialize reads back; the when covers
         * both subclasses, so it needs no else.
         */
        private fun oldFormatJsonObject(env: IndexEnvironment): JsonObject =
            when (env) {
                is Benchmark -> JsonObject(
                    mapOf(
                        "_type" to JsonPrimitive("ai.grazie.code.indexing.model.IndexEnvironment.Benchmark"),
                        "clientId" to JsonPrimitive(env.clientId)
                    )
                )

                Stable -> JsonObject(mapOf("_type" to JsonPrimitive("ai.grazie.code.indexing.model.IndexEnvironment.Stable")))
            }
    }
}
