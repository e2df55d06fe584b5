package ai.grazie.cloud

/**
 * What a service tells about itself, e.g. in its API description.
 */
interface ServiceMetadata {
    val serviceName: String
    val version: String
}
