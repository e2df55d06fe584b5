package ai.grazie.code.agents.local.features.common.provider

import ai.grazie.code.agents.local.features.model.FeatureMessage
import ai.grazie.code.agents.local.features.provider.FeatureMessageProcessor
import ai.grazie.utils.mpp.MPPLogger

/**
 * Writes messages to [targetLogger].
 *
 * Should be extended to override [toLoggerMessage].
 */
public abstract class FeatureMessageLogWriter(
    protected val targetLogger: MPPLogger
) : FeatureMessageProcessor {
    /**
     * Writes message to [targetLogger] using message type.
     */
    override fun onMessage(message: FeatureMessage) {
        // The message type is logged before the subclass-formatted text, so every line names its
        // type even when toLoggerMessage leaves it out.
        targetLogger.info { "Received feature message [${message.messageType.value}]: ${message.toLoggerMessage()}" }
    }

    /**
     * Returns the message to be sent to [targetLogger].
     */
    public abstract fun FeatureMessage.toLoggerMessage(): String
}
