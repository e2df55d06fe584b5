/*
 * Rewrites a shell command written for a sandbox working directory into one meant to run in the
 * real directory, by asking an LLM. transform builds a prompt from fixed system instructions plus
 * both directory paths and the command. It sends the prompt through the injected executor,
 * constraining and parsing the reply with the JSON schema of Result. It logs the original and
 * rewritten command and returns only the rewritten one.
 */
package ai.grazie.code.exec.tools.llm

import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.executeStructured
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ExecuteInputTransformationFeature(private val executor: CodePromptExecutor) : AiCodeFeature {

    /**
     * The logger is shared by all instances; transform uses it to record each input-to-output
     * rewrite at info level.
     */
    companion object {
        private val logger: MPPLogger =
            LoggerFactory.create("ai.grazie.code.exec.tools.llm.ExecuteInputTransformationFeature")
    }

    /**
     * This is the reply shape the model must fill in, and its single command field is what
     * transform returns.
     */
    @Serializable
    @SerialName("Result")
    private data class Result(
        @LLMDescription("The rewritten command.")
        val command: String
    ) {
        companion object {
            /**
             * One schema object is used twice, in LLMParams to constrain generation and in
             * executeStructured to parse the reply, so both steps expect the same JSON.
             */
            val structure: StructuredData<Result> = JsonStructuredData.createJsonStructure<Result>(
                schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                schemaType = JsonStructuredData.JsonSchemaType.SIMPLE
            )
        }
    }

    suspend fun transform(input: String, workingSandboxDir: String, realWorkingDir: String): String = prompt(
        model = JetBrainsAIModels.Google.flash2_0,
        id = "code-engine-transform-input-command",
        params = LLMParams(
            schema = Result.structure.schema
        )
    ) {
        system {
            markdown {
                +"You are responsible for transforming the input command into valid form for sandboxed environment."
                +"The input command you have been provided with is created based on the filesystem that has working dir at $workingSandboxDir."
                +"The real filesystem path for that working dir is $realWorkingDir."
                +"You have to rework the input command to make it work in the real environment, so paths will use real filesystem paths, not sandboxed ones."
                +"You also need to make sure that the command is valid and executable."
                +"Drop all 'cd', if necessary rewrite the command so it points to specific path. Executor do not support 'cd' command."
                +"Make sure that the command is 'plain' -- if necessary add arguments that will make it output plain console results, without dynamics and screen overwrites."
                +"You must output ONLY the command"
            }
        }
        // The user message repeats both directories right next to the command being rewritten.
        user {
            markdown {
                +"Working dir in sandbox: $workingSandboxDir"
                +"Real folder for that working dir: $realWorkingDir"
                // The command goes in a code block, which sets it apart from the surrounding
                // instruction text.
                codeblock(input)
            }
        }
    }.let { prompt -> executor.executeStructured(prompt, Result.structure).structure }
        .also { logger.info { "Transformed input: $input -> ${it.command}" } }
        .command
}
