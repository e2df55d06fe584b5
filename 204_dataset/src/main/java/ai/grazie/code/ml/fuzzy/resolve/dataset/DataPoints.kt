package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.ml.fuzzy.resolve.utils.ArgumentInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.ImportInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import ai.grazie.code.vcs.jvm.git

import java.io.File
import java.io.IOException

import kotlinx.serialization.Serializable

/** A call and the candidate definitions that the dummy resolve finds for it, with their features. */
@Serializable
data class FuzzyResolveDataPoint(
    val usageFilePath: String,
    val usageOffset: Int,
    val usageLine: Int,
    val usageColumn: Int,
    val usageLanguage: String,
    val usageCalledValue: String,
    val usageArguments: List<ArgumentInfo>,
    val usageImports: List<ImportInfo>,
    val usageObjectIdentifier: String,
    val definitions: List<DefinitionInfo>,
)

/** A candidate definition: where it is, whether the IDE resolves the call to it, its rank and features. */
@Serializable
data class DefinitionInfo(
    val definitionFilePath: String,
    val caretOffset: Int,
    val definitionLine: Int,
    val definitionColumn: Int,
    val definitionLanguage: String,
    val isIJDefinition: Boolean?,
    val index: Int,
    val parameterNames: List<String?>,
    val parentClassIdentifier: String,
    val argsCountMatches: Boolean,
    val fileTreeDistance: Int,
    val importJaccardSimilarity: Double,
    val hasExplicitImport: Boolean,
    val classObjectSimilarityEditex: Double,
    val classObjectSimilarityJaccard: Double,
    val classObjectSimilarityDice: Double,
    val filePathsRecallSimilarity: Double,
    val argsParamsPrecisionSimilarity: Double,
    val modifiers: List<String>,
    val isOverride: Boolean,
    val isPrivate: Boolean,
    val isProtected: Boolean,
)

/** A call that the IDE resolved (a line of the IJ definitions file) and the definitions it resolved it to. */
@Serializable
data class IJDataPoint(
    val filePath: String,
    val line: Int,
    val offset: Int,
    val definitions: List<IJDefinition>,
)

/** A place in the IJ labels; [offset] is the column in [line]. */
@Serializable
data class IJDefinition(val filePath: String, val line: Int, val offset: Int)

fun getUniqueKey(usageInfo: UsageInfo): String = "${usageInfo.filePath}:${usageInfo.line}:${usageInfo.column}"

fun getUniqueKey(dataPoint: IJDataPoint): String = "${dataPoint.filePath}:${dataPoint.line}:${dataPoint.offset}"

/** The repository a dataset was built from. */
@Serializable
data class GitRepoInfo(val remoteUrl: String?, val branch: String, val commitHash: String) {
    companion object {
        /** Null when [directory] is not in a git repository. */
        suspend fun get(directory: File): GitRepoInfo? {
            suspend fun output(vararg arguments: String): String? =
                try { git(arrayOf(*arguments), directory.toPath()).trim() } catch (e: IOException) { null }
            val commitHash = output("rev-parse", "HEAD") ?: return null
            return GitRepoInfo(output("config", "--get", "remote.origin.url"), output("rev-parse", "--abbrev-ref", "HEAD").orEmpty(), commitHash)
        }
    }
}

@Serializable
data class LaunchSetup(val minDefinitions: Int, val maxDefinitions: Int, val features: Set<String>)
