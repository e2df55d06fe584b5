package ai.grazie.swagger

/**
 * Groups an API under [name] in the API description; on an enclosing class it applies to all APIs in it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Tag(val name: String)

/**
 * Names the security scheme an API is called with in the API description.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SecurityRequirement(val name: String)
