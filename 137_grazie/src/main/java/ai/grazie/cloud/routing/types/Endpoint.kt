package ai.grazie.cloud.routing.types

import ai.grazie.cloud.routing.builder.UnitRouteBuilder
import ai.grazie.cloud.routing.builder.ValueRouteBuilder
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import io.ktor.server.routing.Route

/**
 * The route of a typed API: its handler gets the decoded request body.
 */
fun <Request : Any> Route.endpoint(api: TypedApi<Request, *>): ValueRouteBuilder<Request> =
    ValueRouteBuilder(api, api.httpMethod, this, api.requestType.kClass)

/**
 * The route of an API without a request body.
 */
fun Route.endpoint(api: UnitTypedApi<*>): UnitRouteBuilder = UnitRouteBuilder(api, api.httpMethod, this)
