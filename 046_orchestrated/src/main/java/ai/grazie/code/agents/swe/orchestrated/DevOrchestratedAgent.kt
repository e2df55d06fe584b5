/*
 * Wires a development agent together from a fixed set of parts and forwards each query to it. The
 * constructor arguments feed three plan agents (initialize, detail, fix), two context micro-agents
 * wrapped as tools, and a group of file and validation tools. All of these are handed to one
 * AgentOrchestrator. Each execute call is passed straight to that orchestrator, and its events
 * come back as a Flow. No state is kept here beyond the orchestrator and the tool lists built once
 * when the object is created.
 */
package ai.grazie.code.agents.swe.orchestrated

import ai.grazie.code.agents.micro.context.ContextMicroAgentTool
import ai.grazie.code.agents.micro.context.ProjectContextMicroAgent
import ai.grazie.code.agents.micro.context.WebContextMicroAgent
import ai.grazie.code.agents.micro.exec.validate.ValidateMicroAgent
import ai.grazie.code.agents.micro.exec.validate.ValidateMicroAgentTool
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrationEvent
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrator
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.swe.orchestrated.micro.DetailDevPlanAgent
import ai.grazie.code.agents.swe.orchestrated.micro.FixDevPlanAgent
import ai.grazie.code.agents.swe.orchestrated.micro.InitializeDevPlanAgent
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.PathExistsTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.grazie.code.files.tool.write.WriteFileTool
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolArgs
import ai.grazie.code.agents.core.tools.ToolResult
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import kotlinx.coroutines.flow.Flow

/**
 * The parameters are plain constructor arguments, not properties, so they are used only by the
 * initializers below. The same fs, handler, executor and profile are shared by every agent and
 * tool built from them.
 */
public class DevOrchestratedAgent(
    root: VirtualPath,
    find: FindMicroAgent<VirtualPath>,
    search: WebSearchMicroAgent,
    validate: ValidateMicroAgent<VirtualPath>,
    fs: FileSystemProvider.ReadWrite<VirtualPath>,
    handler: (EventHandlerConfig.() -> Unit),
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile,
) {

    /**
     * The project context agent reads through find and fs, and the web context agent uses search.
     * Each is wrapped by the ContextMicroAgentTool constructor reference so the orchestrator can
     * call it like any other tool.
     */
    private val contexts: List<ContextMicroAgentTool> = listOf(
        ProjectContextMicroAgent(find, fs = fs, handler, executor, agentLLMProfile),
        WebContextMicroAgent(search, handler, executor, agentLLMProfile)
    ).map(::ContextMicroAgentTool)

    /**
     * Every file tool wraps the same fs, so reads and writes see one file system. Validation is
     * added as the last tool. Each tool must return a JSON-serializable result to fit this list's
     * type.
     */
    private val tools: List<Tool<out ToolArgs, out ToolResult.JSONSerializable<*>>> = listOf(
        // read files
        ReadFilesTool(fs),
        ListFolderTool(fs),
        PathExistsTool(fs),

        // write files
        CreateFolderTool(fs),
        DeleteTool(fs),
        MoveTool(fs),
        WriteFileTool(fs),
        EditFileTool(fs),

        // validate
        ValidateMicroAgentTool(validate),
    )

    /**
     * This must be declared after contexts and tools, because Kotlin runs property initializers
     * top to bottom. If it came first, it would read those lists before they were set. It receives
     * 11 tools: the 2 context tools, followed by the 9 file and validation tools.
     */
    private val orchestrator = AgentOrchestrator(
        initializeDevPlanAgent = InitializeDevPlanAgent(
            path = root,
            fs = fs,
            executor = executor,
            handler = handler,
            agentLLMProfile = agentLLMProfile,
        ),
        detailDevPlanAgent = DetailDevPlanAgent(
            path = root,
            fs = fs,
            executor = executor,
            handler = handler,
            agentLLMProfile = agentLLMProfile,
        ),
        fixDevPlanAgent = FixDevPlanAgent(
            path = root,
            fs = fs,
            executor = executor,
            handler = handler,
            agentLLMProfile = agentLLMProfile,
        ),
        tools = contexts + tools,
        handler = handler,
        executor = executor,
        agentLLMProfile = agentLLMProfile,
    )

    /**
     * Runs the agent for the given query
     * @return flow of orchestration events
     */
    public fun execute(
        query: String,
        path: VirtualPath? = null
    ): Flow<AgentOrchestrationEvent> = orchestrator.execute(query, path)

}
