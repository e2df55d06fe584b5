/*
 * Adds an auth block to a limitation DSL that runs its checks on the call, then returns true.
 */
@file:JvmName("AuthLimitationDSLKt")

package ai.grazie.cloud.auth.ktor.utils

import ai.grazie.cloud.limit.LimitationDSL
import ai.grazie.cloud.limit.LimitationDSLMarker

@LimitationDSLMarker
public fun LimitationDSL<*>.auth(configure: AuthLimitationDSL.() -> Unit): Boolean = add { call, _ ->
    AuthLimitationDSL(call).configure()
    true
}
