/*
 * Makes ad-hoc GET endpoints that take no request body, answer with Unit and route the same way
 * whatever the auth.
 */
package ai.grazie.model.cloud.utils

import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.UnitTypedApi
import kotlin.reflect.typeOf

object APIUtils {
    /**
     * A GET API served at [path] whatever the auth, e.g. a login page.
     */
    fun absolute(path: String): UnitTypedApi<Unit> = object : UnitTypedApi<Unit> {
        override val path: String = path
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        // Overrides API.route so that no auth prefix is added: "/login" routes to "login" for
        // every auth type and version, including null.
        override fun route(authType: AuthType?, authVersion: AuthVersion?): String = path.removePrefix("/")
    }
}
