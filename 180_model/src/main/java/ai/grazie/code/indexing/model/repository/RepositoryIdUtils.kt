package ai.grazie.code.indexing.model.repository

/** Repository ids derived from remote URLs. */
object RepositoryIdUtils {
    /**
     * The host and path of a remote URL, without scheme, user, port and `.git` suffix, in lower case:
     * `git@github.com:Org/Repo.git` and `https://github.com/org/repo` both give `github.com/org/repo`.
     * Null when the URL names no path.
     */
    fun getRepositoryIdByUrl(url: String): String? {
        var rest = url.trim().substringAfter("://")
        rest = rest.substringAfter('@')
        // scp-like syntax: host:path
        val host = rest.substringBefore('/').substringBefore(':')
        val path = rest.removePrefix(host).replace(PORT, "").removePrefix(":").trim('/').removeSuffix(".git").trim('/')
        if (host.isEmpty() || path.isEmpty()) return null
        return "$host/$path".lowercase()
    }

    private val PORT = Regex("^:\\d+/")
}
