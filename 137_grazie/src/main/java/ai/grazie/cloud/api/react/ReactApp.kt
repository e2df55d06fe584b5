/*
 * Describes one single-page app by the resource routes it installs and the path patterns it
 * claims. Builder.app creates each ReactApp and runs its block, which calls resources and path.
 * setup then installs the stored resource routings into an Application, and matches tests a
 * request path against the collected patterns.
 */
package ai.grazie.cloud.api.react

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

class ReactApp(
    val index: String,
    val resources: ArrayList<(Routing) -> Unit> = arrayListOf(),
    private val parts: ArrayList<Regex> = arrayListOf(),
    var beforeAction: suspend (ApplicationCall) -> Boolean = { true }
) {
    fun resources(routing: (Routing) -> Unit) {
        resources.add(routing)
    }

    // Adds a pattern that fits every path, so matches then returns true for any request.
    fun any() { parts.add(".*".toRegex()) }
    fun path(regex: Regex) { parts.add(regex) }
    fun path(route: String) { parts.add(route.toRegex()) }
    fun path(route: API, auth: AuthType? = null, version: AuthVersion? = null) =
        path(route.absolute(auth, version))

    internal fun setup(application: Application) {
        resources.forEach { application.routing(it) }
    }

    internal fun matches(request: ApplicationRequest): Boolean {
        // Query string and fragment are not part of the matched path
        val path = request.origin.uri.takeWhile { it != '?' && it != '#' }
        // Regex.matches needs the whole path to match, so the pattern /app does not match
        // /app/page.
        return parts.any { reg -> reg.matches(path) }
    }

    class Builder(val routings: ArrayList<ReactApp> = arrayListOf()) {
        fun app(index: String,
                beforeAction: suspend (ApplicationCall) -> Boolean = { true },
                body: ReactApp.() -> Unit) {
            routings.add(ReactApp(index, beforeAction = beforeAction).apply(body))
        }
    }
}
