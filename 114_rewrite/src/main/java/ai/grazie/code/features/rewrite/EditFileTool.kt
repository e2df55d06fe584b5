/*
 * Replaces one passage of text in a file and reports whether it worked. execute turns the path
 * string into a file-system path, wraps the original and replacement text in a single patch, and
 * passes it to an edit feature that is built lazily. Success means no patch came back unapplied.
 * Result renders as XML or markdown, and the companion descriptor tells the model the tool name
 * and its three required parameters.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool that allows to edit text files based on the LLM output patching
 */
public class EditFileTool<Path>(executor: CodePromptExecutor, private val applyViaLLM: Boolean = true, private val fs: FileSystemProvider.ReadWrite<Path>) :
    Tool<EditFileTool.Args, EditFileTool.Result>() {

    /**
     * Lazily created edit feature
     */
    private val feature by lazy {
        // Built on first access from the constructor's executor, applyViaLLM flag and fs, then
        // reused for every later execute call.
        EditFileFeature(executor, applyViaLLM, fs)
    }


    /**
     * Arguments of the [EditFileTool]
     * @property path file path
     * @property original original text
     * @property replacement replacement text
     */
    @Serializable
    public data class Args(
        val path: String,
        val original: String,
        val replacement: String
    ) : Tool.Args

    @Serializable
    public data class Result(
        val success: Boolean
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result>
            get() = serializer()

        override fun toXML(): String {
            // Emits a result tag holding the flag's text, so a success gives "true" inside the
            // tag.
            return xml { tag("result") { +success.toString() } }
        }

        override fun toMarkdown(): String {
            return markdown {
                // On success a "Success" line comes before the confirmation sentence, and on
                // failure only the failure line is written.
                if (success) {
                    line { +"Success" }
                    +"Successfully edited file"
                } else {
                    line { +"Failed to edit file" }
                }
            }
        }

        override fun toStringDefault(): String {
            return toMarkdown()
        }

        /**
         * Goes through toStringDefault, so printing a Result gives its markdown form.
         */
        override fun toString(): String {
            return toStringDefault()
        }
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Every instance returns the same descriptor object held by the companion.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        with(fs) {
            // fromAbsoluteString resolves on fs through the with block, so args.path is read as an
            // absolute path.
            val path = fromAbsoluteString(args.path)

            val patch = FilePatch.of(args.original, args.replacement)

            // The collection holds exactly one patch, so any leftover means that single edit
            // failed.
            val modified = feature.rewrite(path, FilePatch.Collection(patch))

            // Patches left over are the ones that could not be applied
            return if (modified.patches.isEmpty()) Result(true) else Result(false)
        }
    }

    public companion object {
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_edit_file",
            description = text {
                +"Edits file in place"
            },
            requiredParameters = listOf(
                ToolParameterDescriptor("path", text { +"Path to the file" }, ToolParameterType.String),
                ToolParameterDescriptor("original", text {
                    +"Text to replace;"
                    +"Must not be empty and must be a part of file".emphasis()
                }, ToolParameterType.String),
                ToolParameterDescriptor("replacement", text {
                    +"Text to replace original;"
                    +"Must not be empty".emphasis()
                }, ToolParameterType.String)
            )
        )
    }
}

/**
 * Wraps the text in double asterisks, so "x" becomes "**x**", which is bold in markdown.
 */
private fun String.emphasis(): String = "**$this**"
