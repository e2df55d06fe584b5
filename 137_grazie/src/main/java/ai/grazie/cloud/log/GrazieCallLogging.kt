package ai.grazie.cloud.log

import io.ktor.server.plugins.calllogging.CallLogging
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logs every call, one line each.
 */
val GrazieCallLogging = CallLogging

val accessLogger: Logger = LoggerFactory.getLogger("ai.grazie.cloud.access")
