package ai.grazie.utils.multiplatform

/**
 * Marks a type that is exported to JavaScript builds; it has no effect on the JVM.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class SafeJsExport
