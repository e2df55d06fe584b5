package ai.grazie.code.indexing.client

/**
 * The JVM implementation throws instead of returning a blank identifier.
 */
interface RepositoryResolverProvider {
    suspend fun repositoryId(): String // uri/url of current repository
}
