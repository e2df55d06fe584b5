/*
 * Turns each route/API pair into an OpenAPI path item with one GET or POST operation. getPaths
 * reads each route's auth attributes and request/response types and passes them to
 * generatePathItem. That function builds the operation's tags, body, responses and security from
 * the API class and its enclosing classes. Schemas go through primitiveSchemaOrRef along with a
 * queue that the caller later turns into components.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.cloud.routing.ApiRouteAttributeKeys
import ai.grazie.cloud.routing.builder.hasLimits
import ai.grazie.cloud.validation.dsl.hasValidation
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.swagger.SecurityRequirement
import ai.grazie.swagger.Tag
import ai.grazie.utils.http.grazieMethod

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.HttpMethodRouteSelector
import io.ktor.server.routing.Route
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses

import java.util.Deque

import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.typeOf

/**
 * This one instance is shared by every operation whose route has validation, so a change to it
 * shows up in all of them.
 */
val validationApiResponse = ApiResponse().apply {
    this.description = "Api validation block rejects the request"
    this.content = Content()
}

/**
 * Likewise, one instance serves every route with limits, listed under status 413.
 */
val limitApiResponse = ApiResponse().apply {
    this.description = "Quotas reached"
    this.content = Content()
}

/**
 * This also fills typesToProcess as a side effect, so components can only be built after it
 * returns.
 */
fun List<Pair<Route, API>>.getPaths(typesToProcess: Deque<KType>): Paths {
    val paths = Paths()

    for ((route, api) in this) {
        val authType = route.attributes.getOrNull(ApiRouteAttributeKeys.authType)
        val authVersion = route.attributes.getOrNull(ApiRouteAttributeKeys.authVersion)

        // A UnitTypedApi is documented as taking Unit, which later yields no request body.
        val (requestType, responseType) = when (api) {
            is TypedApi -> api.requestType to api.responseType
            is UnitTypedApi -> TypeInfo(typeOf<Unit>(), Unit::class) to api.responseType
            else -> continue // other API kinds are not documented
        }

        // Only a TypedApi can mark its response as SSE; a UnitTypedApi never does.
        val isSse = when (api) {
            is TypedApi -> api.isSseResponse
            else -> false
        }

        // Either auth attribute is null when the route never set it; the string from api.route is
        // prefixed with a slash.
        val path = "/${api.route(authType, authVersion)}"

        // The cast requires the route's selector to be an HttpMethodRouteSelector; any other
        // selector throws here.
        paths.addPathItem(path, generatePathItem(
            requestType.type, responseType.type, isSse,
            (route.selector as HttpMethodRouteSelector).method.grazieMethod,
            route.hasValidation,
            route.hasLimits,

            authType,
            typesToProcess,
            api,
        ))
    }

    return paths
}

private fun generatePathItem(
    requestType: KType,
    responseType: KType,
    isSse: Boolean,
    httpMethod: HttpMethod,
    hasValidation: Boolean,
    hasLimits: Boolean,

    authType: AuthType?,

    typesToProcess: Deque<KType>,

    api: API,
): PathItem {
    // The deprecation message serves as the operation description and, when non-null, also sets
    // the deprecated flag.
    val deprecatedMessage = api::class.deprecatedMessage
    // Walks from the API class outward through its declaring classes and takes the annotations of
    // the first class that has any. For example, if Outer.Inner has none and Outer has one, Inner
    // gets Outer's. No match gives an empty list.
    val securityAnnotations = generateSequence(api::class) { it.java.declaringClass?.kotlin }.mapNotNull {
        it.annotations.filterIsInstance<SecurityRequirement>().takeIf { ann -> ann.isNotEmpty() }
    }.firstOrNull() ?: listOf()
    // Tags are looked up the same way, independently of security.
    val tagsAnnotations = generateSequence(api::class) { it.java.declaringClass?.kotlin }.mapNotNull {
        it.annotations.filterIsInstance<Tag>().takeIf { ann -> ann.isNotEmpty() }
    }.firstOrNull() ?: listOf()
    // Every annotated scheme name must be a key of securitySchemas. Otherwise generation
    // fails and names the first unknown scheme.
    check(securityAnnotations.all { it.name in securitySchemas.keys }) {
        "Unknown security scheme provided in openapi annotation: ${securityAnnotations.find { it.name !in securitySchemas.keys }!!.name}"
    }


    val pathItem = PathItem()

    val operation = Operation().apply {
        // Without Tag annotations, the single tag is the simple name of the class that parentRoot
        // returns.
        this.tags = when {
            tagsAnnotations.isNotEmpty() -> tagsAnnotations.map { it.name }
            else -> listOf(api::class.parentRoot().simpleName)
        }

        this.requestBody = requestType.toRequestBody(typesToProcess)
        this.description = deprecatedMessage
        this.responses = ApiResponses().apply {
            responseType?.let { addApiResponse(HttpStatusCode.OK.value.toString(), it.toApiResponse(isSse, typesToProcess)) }

            // 400 is listed only for routes with validation, and 413 only for routes with limits.
            if (hasValidation) {
                addApiResponse(HttpStatusCode.BadRequest.value.toString(), validationApiResponse)
            }
            if (hasLimits) {
                addApiResponse(HttpStatusCode.PayloadTooLarge.value.toString(), limitApiResponse)
            }
        }
        // Precedence: annotated schemes first, then the auth type's requirement, otherwise no
        // security entry at all.
        this.security = when {
            securityAnnotations.isNotEmpty() -> securityAnnotations.map {
                io.swagger.v3.oas.models.security.SecurityRequirement().apply { addList(it.name) }
            }
            authType != null -> authType.securityRequirement.let { listOf(it) }
            else -> null
        }
        this.deprecated = deprecatedMessage != null
    }

    // Only POST and GET map to a slot; any other method aborts the whole generation.
    when (httpMethod) {
        HttpMethod.Post -> pathItem.post = operation
        HttpMethod.Get -> pathItem.get = operation
        else -> error("Unknown HTTP method (${httpMethod.value}) in API declaration $api (path = ${api.path})}")
    }

    return pathItem
}

private fun KType.toRequestBody(typesToProcess: Deque<KType>): RequestBody? {
      // A Unit request type means no body, which covers every UnitTypedApi.
      if (this.jvmErasure == Unit::class) return null
      // The shared queue is passed on so that types met here can reach getComponents.
      val requestSchema = primitiveSchemaOrRef(typesToProcess, true)
      return buildRequestBody(requestSchema)
}

private fun KType.toApiResponse(isSse: Boolean, typesToProcess: Deque<KType>): ApiResponse? {
    if (this.jvmErasure == Unit::class) return null
    val responseSchema = primitiveSchemaOrRef(typesToProcess, true)
    return buildApiResponse(isSse, responseSchema)
}

/**
 * Request bodies are always JSON and marked required.
 */
fun buildRequestBody(requestSchema: Schema<*>): RequestBody {
    return RequestBody().apply {
        this.content = Content().apply {
            this.addMediaType("application/json", MediaType().apply { this.schema = requestSchema })
        }
        this.required = true
    }
}

fun buildApiResponse(isSse: Boolean, responseSchema: Schema<*>): ApiResponse {
    return ApiResponse().apply {
        // For SSE only the description text changes; the media type stays application/json.
        this.description = "Successful response" + if (isSse) " Actually the server responds with SSE stream." +
                " See https://www.w3schools.com/html/html5_serversentevents.asp"
                else ""
        this.content = Content().apply {
            this.addMediaType("application/json", MediaType().apply { this.schema = responseSchema })
        }
    }
}
