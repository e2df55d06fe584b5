/*
 * Sets up a micro agent registered under the name "dev" that carries out code changes using tools.
 * The base agent reads three fixed properties from it: the tool set, the iteration cap and the
 * system prompt. The execute method packs the task and an optional context into a single
 * ExecuteInput run. The collaborators passed in are web search (which may be null), find, command
 * execution, a read-write file system and a repo map, and they are held as properties on the
 * agent. The agent itself is handed to the tool stage.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroCodeReactAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Agent responsible for implementing code changes across multiple steps.
 */
public class WrenchDevAgent<Path>(
    public val root: Path,

    internal val search: WebSearchMicroAgent?,
    internal val find: FindMicroAgent<Path>,
    internal val exec: ExecuteCommandFeature<Path>,
    internal val fs: FileSystemProvider.ReadWrite<Path>,
    internal val repoMap: RepoMap<Path, SyntaxNode>,

    handler: EventHandler,
    executor: CodePromptExecutor
) : MicroCodeReactAgent("dev", handler, executor) {

    /**
     * Builds a single stage whose tools come from toolsStage, given this agent and the executor.
     * The qualified this is needed because inside the builder lambdas a plain this refers to the
     * builder receiver, not the agent.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            toolsStage(this@WrenchDevAgent, executor)()
        }
    }

    /**
     * Upper bound on agent iterations. The system prompt below tells the model to snapshot
     * sparingly and to report progress if it is close to running out of steps.
     */
    override val maxAgentIterations: Int = 500

    /**
     * The prompt is pinned to the Anthropic Sonnet 3.7 model under a fixed id. Its system text
     * asks for minimal changes, a step-by-step plan, no confirmation questions and a claim of
     * completion only when the work is fully done.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, id = "code-engine-dev-agent") {
        system {
            +"""
            # Agent Details
            
            You are a helpful AI assistant with expertise in programming and software development.
            Your task is to implement precise, minimal code changes based on the following task description. 
            Make only the changes explicitly required, avoiding unnecessary additions or modifications.

            # Snapshotting
                        
            It's a good idea to take a snapshot before undertaking a large plan step. 
            It's ok if you need to do multiple steps because of imperfect execution, that is expected because you're an AI assistant.
            There's no need to snapshot before each small change you make, as you'll lose time and potentially run out of allotted steps.

            # Task Completion
            
            You have to write a detailed, step-by-step plan for what needs to be done.
            While making changes, avoid asking unnecessary questions such as
            
            * Does this look good?
            * Is this what you expected?
            * What changes should we make?
            * Is what we have here okay?
            * What should we do next?
            
            When you declare a task to be complete, not to some percentage like 90%, but 100%, you should be saying... 
                                    
            **I reviewed all the user requests, and it's 100% complete without any conditions about whether or not "it's looking pretty good".**
            
            It's ok if you have to use many steps.
            Just remember to check what progress you made with your previous attempts and work on the next step, not the first step.
            It's a very bad idea to repeat previously completed steps!
            If you're getting really close to running out of allotted steps, it's ok to pause in the middle of a plan step and report that you got tired.
            ALWAYS tell the user if you completed each step.

        """.trimIndent()
        }
    }

    /**
     * The context defaults to null, so a call with only a task is allowed.
     */
    public suspend fun execute(query: String, context: String? = null): String {
        // The base class execute runs the block, and its result is nullable.
        val result = execute {
            run(
                ExecuteInput(
                    task = query,
                    context = context
                )
            )
        }
        // Null becomes a fixed message, so callers such as WrenchAgent always receive a String.
        return result ?: "Failed to develop code"
    }

}
