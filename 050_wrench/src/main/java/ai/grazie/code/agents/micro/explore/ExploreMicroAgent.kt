/*
 * Sets up an agent named "explore" on MicroReactAgent that describes a project: its tool registry
 * offers the read tools over files, its prompt holds the system instructions, and execute sends
 * one user message naming the project's absolute path. When the inherited execute gives null, a
 * fixed failure text is returned instead.
 */
package ai.grazie.code.agents.micro.explore

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Explores the project at [root] with the read tools and answers with an overview of it: its
 * purpose, languages, build and test commands, layout and key files.
 */
public class ExploreMicroAgent<Path : Any>(
    private val root: Path,
    private val files: FileSystemProvider.ReadOnly<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroReactAgent("explore", handler, executor) {
    /**
     * One stage with the read tools that FileSystemReadTools.all builds over files, so the agent
     * only reads the project.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage { with(FileSystemReadTools) { all(files) } }
    }

    /**
     * The model and prompt id are fixed; the system message lays out the workflow and the four
     * parts the answer must have.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.OpenAI.GPT4_1, "code-engine-explore-agent") {
        system {
            markdown {
                +"You are an assistant that explores software repositories and describes them to developers who are about to change them."
                h2("WORKFLOW")
                bulleted {
                    item("List the project's folders and read its README and build files.")
                    item("Find the main source and test folders, and the entry points.")
                    item("Read only what is needed to describe the project accurately.")
                }
                h2("OUTPUT FORMAT")
                bulleted {
                    item("Purpose of the project, its languages and frameworks.")
                    item("How to build, run and test it, with the exact commands.")
                    item("Layout: the main folders and what they hold, with absolute paths.")
                    item("Key files, with absolute paths and what each is for.")
                }
            }
        }
    }

    /** The overview of the project, or a failure message when the run gives none. */
    public suspend fun execute(): String = execute {
        // The root is given as the absolute path string from files, the same form as the absolute
        // paths the output format asks for.
        it.run {
            markdown {
                +"Explore the project located at ${files.toAbsolutePathString(root)} and describe it."
            }
        }
    } ?: "Failed to explore the project"
}
