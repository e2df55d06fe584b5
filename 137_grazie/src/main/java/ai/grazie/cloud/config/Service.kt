package ai.grazie.cloud.config

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

/**
 * A platform service, named in configuration by its [configId].
 */
interface Service {
    val configId: String
}

/**
 * This service's own settings.
 */
object ServiceConfig : ConfigView {
    /** The token the service signs its calls to other services with. */
    val tokenString: String by provided("service.token") { it: String -> it }
}
