/*
 * Builds the OpenAPI Paths section from pairs of Ktor routes and API descriptions. getPaths reads
 * each route's auth type and version attributes, chooses request and response types for typed
 * APIs, and hands them to the private generatePathItem. That overload turns the types into a JSON
 * request body and a 200 response through primitiveSchemaOrRef, passing the shared typesToProcess
 * deque along on every call. The public generatePathItem then assembles one Operation with tags,
 * security, description, deprecation and the extra 400 and 413 responses, and attaches it as POST
 * or GET.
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
import io.ktor.server.routing.RoutingNode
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
 * These are general objects that are unable to be found from types
 */
val validationApiResponse = ApiResponse().apply {
    description = "Api validation block rejects the request"
    content = Content()
}
/**
 * The same instance is added to every operation whose route has limits, as validationApiResponse
 * is for validated routes, so a change to either object shows up in all of them.
 */
val limitApiResponse = ApiResponse().apply {
    description = "Quotas reached"
    content = Content()
}

/**
 * Creates Paths object from API routes.
 * Typed at the moment, no untyped support.
 */
internal fun List<Pair<Route, API>>.getPaths(typesToProcess: Deque<KType>): Paths {
    val paths = Paths()

    this.forEach { (route, api) ->
        val authType = route.attributes.getOrNull(ApiRouteAttributeKeys.authType)
        val authVersion = route.attributes.getOrNull(ApiRouteAttributeKeys.authVersion)
        // UnitTypedApi gets a Unit request type, which later makes toRequestBody return null and
        // leaves out the body. Any other API kind returns only from this lambda, so that route is
        // skipped and the loop goes on.
        val (requestType, responseType) = when (api) {
            is TypedApi<*, *> -> api.requestType to api.responseType
            is UnitTypedApi<*> -> TypeInfo(typeOf<Unit>(), Unit::class) to api.responseType
            else -> return@forEach
        }
        // Only TypedApi carries an SSE flag, so UnitTypedApi responses are never marked as
        // streams.
        val isSse = if (api is TypedApi<*, *>) {
            api.isSseResponse
        } else { //UnitTypeApi
            false
        }

        // Paths is keyed by the path string, so a later route that builds the same path replaces
        // the earlier PathItem. The cast expects every route to be a RoutingNode with an
        // HttpMethodRouteSelector and throws ClassCastException otherwise.
        paths.addPathItem(
            "/" + api.route(authType, authVersion),
            generatePathItem(
                requestType = requestType.type,
                responseType = responseType.type,
                isSse = isSse,
                httpMethod = ((route as RoutingNode).selector as HttpMethodRouteSelector).method.grazieMethod,
                hasValidation = route.hasValidation,
                hasLimits = route.hasLimits,
                authType = authType,
                typesToProcess = typesToProcess,
                api = api,
            ),
        )
    }
    return paths
}

/**
 * Creates path item for path. Path item usually has exactly one request and one response type.
 */
private fun generatePathItem(
    requestType: KType,
    responseType: KType?,
    isSse: Boolean,
    httpMethod: HttpMethod,
    hasValidation: Boolean,
    hasLimits: Boolean,
    authType: AuthType?,
    typesToProcess: Deque<KType>,
    api: API,
): PathItem {
    // A Unit request or response type gives null here, and a null responseType also means no 200
    // entry is added.
    return generatePathItem(
        apiRequest = requestType.toRequestBody(typesToProcess),
        apiResponse = responseType?.toApiResponse(isSse = isSse, typesToProcess),
        httpMethod = httpMethod,
        hasValidation = hasValidation,
        hasLimits = hasLimits,
        authType = authType,
        api = api,
    )
}

/**
 * Takes a body and response that are already built. By default the tags come from Tag annotations
 * on the API class or its parents.
 */
fun generatePathItem(
    apiRequest: RequestBody?,
    apiResponse: ApiResponse?,
    httpMethod: HttpMethod,
    hasValidation: Boolean,
    hasLimits: Boolean,
    authType: AuthType?,
    api: API,
    tagsAnnotations: List<String> = api::class.getAnnotationsCheckParents<Tag>().map(Tag::name),
    pathDescription: String? = null,
): PathItem {
    val deprecationMessage = api::class.deprecatedMessage

    val securityAnnotations = api::class.getAnnotationsCheckParents<SecurityRequirement>()
    val existingSchemaNames = securitySchemas.keys
    securityAnnotations.forEach {
        // Each SecurityRequirement annotation must name a key of securitySchemas. An unknown name
        // throws IllegalStateException while the spec is being generated.
        check(it.name in existingSchemaNames) { "Unknown security scheme provided in openapi annotation: ${it.name}" }
    }

    // For example, "Lists items" with the deprecation message "Use v2" gives "Lists items Use v2".
    // A deprecation message alone gets no leading space, and when neither is present the
    // description stays null.
    val operationDescription = if (pathDescription != null || deprecationMessage != null)
        buildString {
            if (pathDescription != null)
                append(pathDescription)

            if (deprecationMessage != null) {
                if (this.isNotEmpty())
                    append(' ')
                append(deprecationMessage)
            }
        }
    else
        null

    val pathItem = PathItem()
    val operation = Operation().apply {
        // With no Tag annotations, the operation is grouped under the simple name of the class
        // returned by parentRoot().
        tags = tagsAnnotations.ifEmpty { listOf(api::class.parentRoot().simpleName) }
        requestBody = apiRequest
        description = operationDescription

        responses = ApiResponses().apply {
            if (apiResponse != null)
                // The response codes are keyed as the strings "200", "400" and "413".
                addApiResponse(HttpStatusCode.OK.value.toString(), apiResponse)
            if (hasValidation)
                addApiResponse(HttpStatusCode.BadRequest.value.toString(), validationApiResponse)
            if (hasLimits)
                addApiResponse(HttpStatusCode.PayloadTooLarge.value.toString(), limitApiResponse)
        }

        // Below in fact enables authorization endpoint (Authorize badge on endpoint)
        security = if (securityAnnotations.isNotEmpty())
            // Annotations override authType, and each annotation becomes its own requirement
            // object. If there are no annotations and authType or its securityRequirement is null,
            // security stays null.
            securityAnnotations.map { io.swagger.v3.oas.models.security.SecurityRequirement().apply { addList(it.name) } }
        else
            authType?.securityRequirement?.let(::listOf)

        deprecated = deprecationMessage != null
    }
    // Only Post and Get are mapped; any other method fails generation with an
    // IllegalStateException.
    when (httpMethod) {
        HttpMethod.Post -> pathItem.post = operation
        HttpMethod.Get -> pathItem.get = operation
        else -> error("Unknown HTTP method (${httpMethod.value}) in API declaration $api (path = ${api.path})}")
    }

    return pathItem
}

private fun KType.toRequestBody(typesToProcess: Deque<KType>): RequestBody? {
    return if (jvmErasure != Unit::class)
        buildRequestBody(primitiveSchemaOrRef(this, typesToProcess, true))
    else
        null
}

private fun KType.toApiResponse(isSse: Boolean, typesToProcess: Deque<KType>): ApiResponse? {
    return if (jvmErasure != Unit::class)
        buildApiResponse(isSse, primitiveSchemaOrRef(this, typesToProcess, true))
    else
        null
}

fun buildRequestBody(
    requestSchema: Schema<*>
): RequestBody = RequestBody().apply {
    content = Content().apply {
        // Bodies are always declared as required application/json.
        addMediaType("application/json", MediaType().apply {
            schema = requestSchema
        })
    }
    required = true
}

fun buildApiResponse(
    isSse: Boolean,
    responseSchema: Schema<*>,
): ApiResponse = ApiResponse().apply {
    // The SSE note changes only the description; the media type is still declared as
    // application/json.
    description = "Successful response" + (if (isSse) ". Actually the server responds with SSE stream. See https://www.w3schools.com/html/html5_serversentevents.asp" else "")
    content = Content().apply {
        addMediaType("application/json", MediaType().apply {
            schema = responseSchema
        })
    }
}
