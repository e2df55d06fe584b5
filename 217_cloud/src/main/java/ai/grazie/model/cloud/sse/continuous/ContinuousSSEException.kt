package ai.grazie.model.cloud.sse.continuous

/**
 * A server-sent event stream that failed: it ended before its last event, or it sent an error event.
 */
sealed class ContinuousSSEException(message: String) : Exception(message) {
    class PrematureEnd : ContinuousSSEException("The event stream ended before its last event")

    class Error(message: String) : ContinuousSSEException(message)
}
