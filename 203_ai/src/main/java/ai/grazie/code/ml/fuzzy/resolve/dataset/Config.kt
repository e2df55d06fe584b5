package ai.grazie.code.ml.fuzzy.resolve.dataset

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** JSON of the dataset files; a config names its kind in its "type" field. */
val jsonSerializer = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

@Serializable sealed class Config {
    /** The folder that the files of a run are written to. */
    abstract val outputDirectory: String

    val repoInfoFile: File get() = File(outputDirectory, "repo_info.json")

    val launchSetupFile: File get() = File(outputDirectory, "launch_setup.json")

    /** The calls found in the project, one [ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo] a line. */
    fun getFunctionCallsFile(projectName: String): File = File(outputDirectory, "${projectName}_function_calls.jsonl")

    /** The data points, one a line. */
    fun getFuzzyDefinitionsFile(projectName: String): File = File(outputDirectory, "${projectName}_fuzzy_definitions.jsonl")

    companion object {
        fun load(path: String): Config {
            val json = File(path).readText()
            // Sealed serializer picks the concrete subclass from the JSON's discriminator.
            return jsonSerializer.decodeFromString(Config.serializer(), json)
        }
    }
}

/** One project, with the resolve features of each candidate definition. */
@Serializable @SerialName("single")
data class ConfigSingle(
    val projectRoot: String,
    val ijDefinitionsFile: String? = null,
    override val outputDirectory: String,
    val languages: List<String>,
    val features: List<String> = emptyList(),
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean = false,
    val useDefaultValues: Boolean = false,
    val maxFileDepth: Int = Int.MAX_VALUE,
    val maxFilesProcessed: Int = Int.MAX_VALUE,
) : Config()

/** Each folder under [allProjectsRoot] as a project; [outputDirectory] is taken inside its revision folder. */
@Serializable @SerialName("multi")
data class ConfigMulti(
    val allProjectsRoot: String,
    val ijDefinitionsRoot: String? = null,
    override val outputDirectory: String,
    val languages: List<String>,
    val features: List<String> = emptyList(),
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean = false,
    val useDefaultValues: Boolean = false,
) : Config()

/** One project, with the source lines around each call and candidate definition. */
@Serializable @SerialName("llm_single")
data class ConfigLLMSingle(
    val projectRoot: String,
    val ijDefinitionsFile: String? = null,
    override val outputDirectory: String,
    val languages: List<String>,
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean = false,
    val useDefaultValues: Boolean = false,
    val maxFileDepth: Int = Int.MAX_VALUE,
    val maxFilesProcessed: Int = Int.MAX_VALUE,
    val usageSnippetSize: Int,
    val definitionSnippetSize: Int,
    val returnSnippetSize: Int,
) : Config()

@Serializable @SerialName("llm_multi")
data class ConfigLLMMulti(
    val allProjectsRoot: String,
    val ijDefinitionsRoot: String? = null,
    override val outputDirectory: String,
    val languages: List<String>,
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean = false,
    val useDefaultValues: Boolean = false,
    val maxFileDepth: Int = Int.MAX_VALUE,
    val maxFilesProcessed: Int = Int.MAX_VALUE,
    val usageSnippetSize: Int,
    val definitionSnippetSize: Int,
    val returnSnippetSize: Int,
) : Config()
