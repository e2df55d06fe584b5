package ai.grazie.code.features.jvm.completion

import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json

/**
 * The package index of a JVM project: each package of its Kotlin and Java files with the directories that hold them,
 * relative to the project root, as a JSON object. It spares the context strategies the search for packages.
 */
object JVMPackageIndexBuilder {
    private val languages = setOf(Language.Kotlin, Language.KotlinScript, Language.Java)

    /** The packages of the Kotlin and Java [files] with their directories. */
    suspend fun build(files: List<Path>): Map<String, List<Path>> {
        val packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider)
        return files.filter { JVMLanguageProvider.language(it) in languages }
            .mapNotNull { file -> packageProvider.getPackageName(file)?.let { it to file.toAbsolutePath().parent } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, directories) -> directories.distinct().sorted() }
            .toSortedMap()
    }

    /** Builds the index of [files] and writes it to [outputFile], directories relative to [root]. */
    suspend fun buildAndDumpTo(files: List<Path>, outputFile: Path, root: Path) {
        val base = root.toAbsolutePath()
        val index = build(files).mapValues { (_, directories) -> directories.map { base.relativize(it).invariantSeparatorsPathString } }
        outputFile.toAbsolutePath().createParentDirectories().writeText(Json.encodeToString(index))
    }

    /** The index written to [indexFile], directories resolved against [root]. */
    fun read(indexFile: Path, root: Path): Map<String, List<Path>> =
        Json.decodeFromString<Map<String, List<String>>>(indexFile.readText()).mapValues { (_, directories) -> directories.map { root.resolve(it).normalize() } }
}
