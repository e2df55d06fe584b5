/*
 * Builds per-call checks on the caller: user { state(...) } rejects a request whose user state is
 * not among the listed ones.
 */
package ai.grazie.cloud.auth.ktor.utils

import ai.grazie.cloud.auth.ktor.api.source
import ai.grazie.cloud.limit.LimitationDSLMarker
import ai.grazie.model.auth.GrazieUserState
import ai.grazie.model.cloud.exceptions.forbidden
import io.ktor.server.application.ApplicationCall

@LimitationDSLMarker
public class AuthLimitationDSL(private val call: ApplicationCall) {
    @LimitationDSLMarker
    public fun user(configure: User.() -> Unit) {
        User().configure()
    }

    public inner class User {
        @LimitationDSLMarker
        public fun state(vararg state: GrazieUserState) {
            // Calls with no user pass unchecked; an empty state list rejects every user with
            // forbidden.
            if (call.source.hasUser && call.source.user.state !in state) {
                forbidden("User state is not allowed")
            }
        }
    }
}
