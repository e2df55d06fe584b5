/*
 * Extension helpers for Base64 and URL encoding, for JSON parsing that logs and returns null when
 * the input cannot be deserialized, and for appending JSON-converted values to a Ktor
 * string-values builder.
 */
package ai.grazie.cloud.utils

import ai.grazie.utils.json.JSON
import io.ktor.util.StringValuesBuilder
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger("ai.grazie.cloud.utils.UtilsKt")

/**
 * Invalid Base64 input throws IllegalArgumentException.
 */
fun String.decodeBase64(): ByteArray = Base64.getDecoder().decode(this)
fun ByteArray.encodeBase64(): String = Base64.getEncoder().encodeToString(this)

/**
 * Uses the JVM default charset, so encoded output can differ between platforms.
 */
fun String.urlEncode(): String = URLEncoder.encode(this, Charset.defaultCharset())
fun String.urlDecode(): String = URLDecoder.decode(this, Charset.defaultCharset())

/**
 * Only SerializationException is caught; other exceptions still propagate.
 */
fun <T> JSON.parseSafe(serializer: DeserializationStrategy<T>, value: String): T? = try {
    parse(serializer, value)
} catch (e: SerializationException) {
    logger.warn("Unable to deserialize content", e)
    null
}

/**
 * The value's text comes from JSON.Default.string for type T, not from toString.
 */
inline fun <reified T : Any> StringValuesBuilder.append(name: String, value: T) = append(name, JSON.Default.string<T>(value))
