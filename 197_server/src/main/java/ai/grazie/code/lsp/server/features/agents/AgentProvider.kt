/*
 * Builds the agents the server runs, all drawing on one prompt cache held by the provider.
 * getExecutor wraps the API gateway executor in that cache, and each agent factory takes an
 * EventHandler plus an executor, so one run can pass the same pair to every part it builds. wrench
 * is the largest composition: it builds a clarify feature, a dev agent (which itself holds a find
 * agent and, when upToDate is true, a web search agent) and an explore agent, all sharing one
 * handler and one executor.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.context.ProjectContextMicroAgent
import ai.grazie.code.agents.micro.dod.CodeDODFeature
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.agents.swe.wrench.WrenchDevAgent
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.lsp.server.features.CachesConfig
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveTerminalExecutionProvider
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.jetbrains.code.prompt.cache.CacheAllPromptCachingStrategy
import ai.jetbrains.code.prompt.cache.files.FileCodePromptCache
import ai.jetbrains.code.prompt.cache.memory.InMemoryCodePromptCache
import ai.jetbrains.code.prompt.cache.model.CodePromptCache
import ai.jetbrains.code.prompt.executor.cached.CachedCodePromptExecutor
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.params.LLMParams
import java.nio.file.Path

/**
 * A null cachesConfig selects an in-memory prompt cache; otherwise prompts are cached on disk.
 */
class AgentProvider(private val cachesConfig: CachesConfig?) {

    companion object {
        const val SEARCH_AGENT_ID  = "web-search"
        const val FIND_AGENT_ID    = "find"
        const val WRENCH_AGENT_ID  = "dev"
        /**
         * Both ids are "dev", so a lookup by either one resolves to the same agent.
         */
        const val DEV_AGENT_ID     = WRENCH_AGENT_ID
        const val EXPLORE_AGENT_ID = "explore"
    }

    /**
     * Built once per provider, so every executor from getExecutor shares it; the workspace folder
     * wins over the global one, e.g. a null workspace folder and a global folder "/g" give
     * "/g/agents".
     */
    private val cache: CodePromptCache =
        if (cachesConfig != null) {
            FileCodePromptCache(
                Path.of(
                    cachesConfig.workspaceCachesFolder ?: cachesConfig.globalCachesFolder
                ).resolve("agents"))
        } else {
            InMemoryCodePromptCache(null)
        }

    /**
     * Each call builds a new executor over the shared cache, with temperature 0.0 and up to 5
     * retries against the gateway.
     */
    fun getExecutor(api: SuspendableAPIGatewayClient): CodePromptExecutor = CachedCodePromptExecutor(cache,
        GrazieCodePromptExecutor(
            api,
            LLMParams(
                temperature = 0.0,
                caching = CacheAllPromptCachingStrategy
            ),
            retries = 5))

    /**
     * Each call creates a fresh WebSearchFeature from the gateway's streaming tasks client.
     */
    fun search(eventHandler: EventHandler, api: SuspendableAPIGatewayClient, executor: CodePromptExecutor) =
        WebSearchMicroAgent(
            feature = WebSearchFeature(api.tasksWithStreamData()),
            eventHandler = eventHandler,
            executor = executor,
            resultSplitWithLLM = true
        )

    fun find(root: Path, eventHandler: EventHandler, api: SuspendableAPIGatewayClient, executor: CodePromptExecutor): FindMicroAgent<Path> {
        // One file system provider is shared by the agent and both of its search providers, so all
        // three search the same root.
        val fs = AgentUtil.getFileSystemProvider(root)
        return FindMicroAgent(
            fs = fs,
            contentSearchProvider = ScanContentSearchProvider(fs = fs),
            structureSearchProvider = FilterStructureSearchProvider(fs = fs),
            eventHandler = eventHandler,
            executor = executor)
    }

    /**
     * Web search is added only when upToDate is true; otherwise search is null.
     */
    suspend fun dev(
        root: Path,
        upToDate: Boolean,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: CodePromptExecutor,
        diffContext: SessionDiffContext
    ) = WrenchDevAgent(
        root = root,
        search = if (upToDate) search(handler, api, executor) else null,
        find = find(root, handler, api, executor),
        executableTools = ExecuteInHostCommandFeature(InteractiveTerminalExecutionProvider(clientInteractionContext)),
        files = AgentUtil.getFileSystemProvider(root, diffContext),
        handler = handler,
        executor = executor
    )

    /**
     * With the default argument, each call that omits executor gets a new one from getExecutor.
     */
    suspend fun explore(
        root: Path,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient,
        executor: CodePromptExecutor = getExecutor(api)
    ) = ExploreMicroAgent(
        root = root,
        files = AgentUtil.getFileSystemProvider(root),
        handler = handler,
        executor = executor
    )

    suspend fun wrench(
        root: Path,
        upToDate: Boolean,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient,
        executor: CodePromptExecutor = getExecutor(api),
        clientInteractionContext: ClientInteractionContext,
        diffContext: SessionDiffContext
    ): WrenchAgent<Path> {
        // All three parts are given the same handler and executor, and explore gets this executor
        // explicitly, so it does not build a second one through its default.
        val clarify = CodeDODFeature(handler, executor)
        val dev     = dev(root, upToDate, handler, api, clientInteractionContext, executor, diffContext)
        val explore = explore(root, handler, api, executor)
        return WrenchAgent(clarify, dev, explore)
    }

    fun projectContext(root: Path, handler: EventHandler, api: SuspendableAPIGatewayClient, executor: CodePromptExecutor) = ProjectContextMicroAgent(
        findAgent = find(root, handler, api, executor),
        files = AgentUtil.getFileSystemProvider(root),
        eventHandler = handler,
        executor = executor
    )
}
