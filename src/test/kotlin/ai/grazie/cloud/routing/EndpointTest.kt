/*
 * Runs an Echo endpoint inside a Ktor test application to check the endpoint DSL. The JSON body is
 * decoded into the request type, and the step rewrites the request before the precondition and the
 * handler see it. Failures surface as HTTP statuses: an error raised in the handler becomes its
 * status and message, and a failed precondition becomes 404.
 */
package ai.grazie.cloud.routing

import ai.grazie.cloud.DefaultFeatures
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.exceptions.badRequest
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals

class EndpointTest {
    object Echo : TypedApi<Echo.Request, Echo.Response> {
        @Serializable
        data class Request(val text: String)

        @Serializable
        data class Response(val text: String)

        override val path = "/test/echo"
        override val httpMethod = HttpMethod.Post
        override val requestType = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType = TypeInfo(typeOf<Response>(), Response::class)
    }

    @Test
    fun `an endpoint decodes the body, runs its steps in order and answers status errors`() = testApplication {
        application {
            DefaultFeatures.setup(this)
            routing {
                // The step appends "!" and passes the copy on through proceed. So the precondition
                // compares against "stop!" and the handler against "bad!", not the raw input.
                endpoint(Echo)
                    .step { proceed(it.copy(text = it.text + "!")) }
                    .precondition { it.text != "stop!" }
                    .handle { request ->
                        if (request.text == "bad!") badRequest("bad text")
                        call.respond(Echo.Response(request.text.uppercase()))
                    }
            }
        }
        suspend fun send(text: String) = client.post("/test/echo") {
            contentType(ContentType.Application.Json)
            setBody("""{"text":"$text"}""")
        }

        // "hi" becomes "hi!" in the step and "HI!" after uppercase in the handler.
        assertEquals("""{"text":"HI!"}""", send("hi").bodyAsText())
        // badRequest answers 400 with its message as the body, and call.respond is not reached.
        send("bad").let { assertEquals(HttpStatusCode.BadRequest to "bad text", it.status to it.bodyAsText()) }
        // A failing precondition answers 404, not 400.
        assertEquals(HttpStatusCode.NotFound, send("stop").status)
    }
}
