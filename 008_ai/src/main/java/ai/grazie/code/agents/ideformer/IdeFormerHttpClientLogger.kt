/*
 * Forwards Ktor client log lines to one shared multiplatform logger at debug level, each prefixed
 * with "IdeFormerClient: ".
 */
package ai.grazie.code.agents.ideformer

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import io.ktor.client.plugins.logging.Logger

internal class IdeFormerHttpClientLogger : Logger {
    override fun log(message: String) {
        logger.debug { "IdeFormerClient: $message" }
    }

    companion object {
        val logger: MPPLogger = LoggerFactory.create(IdeFormerHttpClientLogger::class)
    }
}
