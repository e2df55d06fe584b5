package ai.grazie.cloud.swagger.ui

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import java.net.URL

/**
 * A file of the Swagger UI web bundle. Its start script is pointed at this service's API
 * description [swaggerFile] and at [redirectUrl] for sign-in redirects.
 */
internal class ResourceContent(
    private val resource: URL,
    private val redirectUrl: String,
    private val swaggerFile: String,
) : OutgoingContent.ByteArrayContent() {
    override val contentType: ContentType =
        contentTypes[resource.path.substringAfterLast('.')] ?: ContentType.Application.OctetStream

    override fun bytes(): ByteArray {
        val bytes = resource.readBytes()
        if (!resource.path.endsWith("swagger-initializer.js")) return bytes
        return bytes.decodeToString()
            .replace(Regex("""url: "[^"]*""""), "url: \"$swaggerFile\", oauth2RedirectUrl: \"${redirectUrl}oauth2-redirect.html\"")
            .encodeToByteArray()
    }
}

/**
 * Examples shown with the component schemas, by class.
 */
internal val swaggerExamples: Map<kotlin.reflect.KClass<*>, Any?> = emptyMap()
