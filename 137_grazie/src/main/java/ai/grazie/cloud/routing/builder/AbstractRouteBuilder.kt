/*
 * Base builder that registers a route for one API and HTTP method and collects suspend steps that
 * a Pipeline later runs against the request value. Subclasses supply their own type as Builder, so
 * fluent calls return that subclass through an unchecked cast. precondition and limit are wrapped
 * as ordinary steps, and the init block adds the first step before any step a caller adds.
 */
package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.annotations.collectAnnotations
import ai.grazie.cloud.limit.LimitationDSL
import ai.grazie.cloud.routing.route
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

public abstract class AbstractRouteBuilder<Builder, Value>(
    public val api: API,
    public val method: HttpMethod,
    route: Route,
) {
    /**
     * Insertion order is run order; adding the same lambda instance twice keeps only its first
     * position.
     */
    protected var steps: LinkedHashSet<suspend Pipeline<Value>.(Value) -> Unit> = LinkedHashSet()

    protected var transformValue: (suspend RoutingContext.(Value) -> Value)? = null

    /**
     * Declared before the init block, so it is already built when init reads this.route.
     */
    public val route: Route = route.route(api, method) {
        attributes.put(apiAttribute, this@AbstractRouteBuilder.api)
    }

    /**
     * Adds a precondition step.
     * @param precondition - check that is evaluated before the following steps.
     */
    public fun precondition(precondition: suspend Pipeline<Value>.(Value) -> Boolean): Builder =
        step(PreconditionStep(precondition))

    /**
     * Adds a processing step.
     */
    public fun step(step: suspend Pipeline<Value>.(Value) -> Unit): Builder = apply {
        steps.add(step)
    } as Builder

    public fun limit(configure: LimitationDSL<Value>.() -> Unit): Builder = apply {
        // Sets the flag that Route.hasLimits reads.
        route.attributes.put(limitsKey, true)

        val dsl = LimitationDSL<Value>()
        configure(dsl)

        precondition(LimitStep(dsl))
    } as Builder

    public fun transformValue(transform: suspend RoutingContext.(Value) -> Value): Builder {
        transformValue = transform
        return this as Builder
    }

    init {
        step(AbstractRouteBuilderStep())

        api.collectAnnotations(this.route)
    }
}
