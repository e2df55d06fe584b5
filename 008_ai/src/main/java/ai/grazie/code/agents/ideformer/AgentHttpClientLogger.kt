/*
 * Adapts Ktor's client logging interface so every HTTP log line goes to one shared multiplatform
 * logger at info level, prefixed with a fixed client tag.
 */
package ai.grazie.code.agents.ideformer

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

import io.ktor.client.plugins.logging.Logger

internal class AgentHttpClientLogger : Logger {
    override fun log(message: String) {
        logger.info { "IdeFormerClient: $message" }
    }

    companion object {
        val logger: MPPLogger = LoggerFactory.create(AgentHttpClientLogger::class.java.canonicalName)
    }
}
