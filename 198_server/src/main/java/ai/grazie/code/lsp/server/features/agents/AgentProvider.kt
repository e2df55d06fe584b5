/*
 * Builds agents from a project root, an event handler and an API gateway client. Each factory
 * calls AgentUtil itself for an executor and, where files are needed, for a file system provider
 * over root. The builders nest. wrench calls dev and explore, and dev calls find and, when
 * upToDate is true, search. A single wrench call therefore constructs the whole agent tree, with a
 * separate AgentUtil call for each part.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.dod.code.CodeDODFeature
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.agents.swe.wrench.WrenchDevAgent
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.vfs.VirtualPath

import java.nio.file.Path

object AgentProvider {

    const val SEARCH_AGENT_ID = "web-search"
    const val FIND_AGENT_ID = "find"
    const val WRENCH_AGENT_ID = "dev"
    /**
     * DEV_AGENT_ID is the same string as WRENCH_AGENT_ID, "dev", so a lookup by id cannot tell the
     * two apart.
     */
    const val DEV_AGENT_ID = WRENCH_AGENT_ID
    const val EXPLORE_AGENT_ID = "explore"

    fun search(
        eventHandler: EventHandler,
        api: SuspendableAPIGatewayClient
    ): WebSearchMicroAgent {
        val executor = AgentUtil.getExecutor(api)
        return WebSearchMicroAgent(
            WebSearchFeature(api.tasksWithStreamData()),
            eventHandler,
            executor,
            useGA = true,
        )
    }

    fun find(
        root: Path,
        eventHandler: EventHandler,
        api: SuspendableAPIGatewayClient
    ): FindMicroAgent<VirtualPath> {
        // The same provider instance feeds the agent and both search providers, so content and
        // structure searches scan the same files.
        val files = AgentUtil.getFileSystemProvider(root)

        return FindMicroAgent(
            files,
            ScanContentSearchProvider(files),
            FilterStructureSearchProvider(files),
            eventHandler,
            AgentUtil.getExecutor(api),
            useGA = true
        )
    }

    fun dev(
        root: Path,
        upToDate: Boolean,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient
    ): WrenchDevAgent {
        val files = AgentUtil.getFileSystemProvider(root)
        // When upToDate is false, no web search agent is built and null is passed on to
        // WrenchDevAgent.
        val search = if (upToDate) search(handler, api) else null
        val find = find(root, handler, api)
        val executor = AgentUtil.getExecutor(api)

        // Host command execution through the default JVM spawn shell provider is wrapped in the
        // sandbox feature, which also takes the executor and the file provider.
        val command = ExecuteInSandboxCommandFeature(
            ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider.DEFAULT),
            executor,
            files
        )

        // The last argument comes from a fresh getExecutor call, separate from the executor given
        // to the command feature.
        return WrenchDevAgent(
            search,
            find,
            command,
            files,
            handler,
            AgentUtil.getExecutor(api)
        )
    }

    fun explore(
        root: Path,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient
    ): ExploreMicroAgent<VirtualPath> {
        return ExploreMicroAgent(
            AgentUtil.getFileSystemProvider(root),
            handler,
            AgentUtil.getExecutor(api),
            useGA = true
        )
    }

    fun wrench(
        root: Path,
        upToDate: Boolean,
        handler: EventHandler,
        api: SuspendableAPIGatewayClient
    ): WrenchAgent {
        // CodeDODFeature gets its own executor, while dev and explore each call
        // getFileSystemProvider(root) on their own.
        return WrenchAgent(
            CodeDODFeature(AgentUtil.getExecutor(api)),
            dev(root, upToDate, handler, api),
            explore(root, handler, api)
        )
    }
}
