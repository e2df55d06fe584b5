package ai.grazie.utils.annotations

/**
 * Marks an API that may change without notice.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalAPI
