package ai.grazie.code.lsp.server.features

/**
 * The folders where the server keeps its caches: the workspace's own, when a workspace is open, and the global one.
 */
data class CachesConfig(val workspaceCachesFolder: String?, val globalCachesFolder: String)
