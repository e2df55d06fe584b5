/*
 * Groups landing-page routes as nested singleton API objects, each fixing its path string.
 */
package ai.grazie.auth.model.api

import ai.grazie.model.cloud.API

object LandingAPI {
    object Tools: API {
        override val path: String = "/tools"
    }

    object Extension {
        object Install: API {
            override val path: String = "/browser-extension/install"
        }
    }
}
