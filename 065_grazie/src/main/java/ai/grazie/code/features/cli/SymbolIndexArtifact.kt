package ai.grazie.code.features.cli

import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.walk
import kotlin.io.path.writeLines
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** How a language's symbols are found: its parser, and the symbol collector, reference and local resolve providers over it. */
internal class SymbolNameLanguageSupport(
    val language: Language,
    val createParser: () -> Parser,
    val createSymbolCollector: (LanguageProvider<Path>, DocumentProvider<Path, Path>, SyntaxNodeProvider<Path>) -> SymbolCollector<Path>,
    val createReferenceProvider: (LanguageProvider<Path>, DocumentProvider<Path, Path>, SyntaxNodeProvider<Path>) -> ReferenceProvider<Path, SyntaxNode>,
    val createLocalResolveProvider: (LanguageProvider<Path>, DocumentProvider<Path, Path>, SyntaxNodeProvider<Path>) -> LocalResolveProvider<Path>,
)

/** One symbol of the index: its name and where it is declared, relative to the repository. */
@Serializable
private data class IndexedSymbol(val name: String, val path: String, val offset: Int)

/** The repository an artifact was built from, and whether the artifact holds a snapshot of it. */
@Serializable
private data class ArtifactInfo(val repository: String, val hasSnapshot: Boolean)

/** How the references that a patch adds resolve against an index of the repository it applies to. */
data class IndexEvaluationMetrics(
    val totalRefs: Int,
    val resolvedPreExistingRefs: Int,
    val resolvedToPatchRefs: Int,
    val unresolvedRefs: Int,
)

private const val INFO_FILE = "artifact.json"
private const val INDEX_FILE = "index.jsonl"
private const val SNAPSHOT_DIR = "snapshot"

/** The symbol support of each language, over one cached syntax tree provider. */
private class SymbolSupport {
    private val supports = getSymbolSupportedLanguages()
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(JVMLanguageProvider, JVMDocumentProvider, supports.associate { it.language to it.createParser })
    private val collectors = supports.associate { it.language to it.createSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider) }
    private val referenceProviders = supports.associate { it.language to it.createReferenceProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider) }
    private val localResolveProviders = supports.associate { it.language to it.createLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider) }

    private suspend fun <T> forFile(file: Path, providers: Map<Language, T>): T? = JVMLanguageProvider.language(file)?.let { providers[it] }

    suspend fun symbols(file: Path) = forFile(file, collectors)?.collectSymbols(file).orEmpty()

    suspend fun references(file: Path): List<SyntaxNode> = forFile(file, referenceProviders)?.collectReferences(file)?.toList().orEmpty()

    suspend fun resolveLocally(file: Path, offset: Int) = forFile(file, localResolveProviders)?.resolve(file, offset)?.toList().orEmpty()
}

/**
 * Indexes the symbols of the files of the repository at [repositoryPath] that a symbol-supported language holds, and
 * writes the index to [outputDir], with a copy of the files when [copySnapshot].
 */
suspend fun buildSymbolIndexArtifact(repositoryPath: Path, outputDir: Path, copySnapshot: Boolean) {
    val repository = repositoryPath.toAbsolutePath().normalize()
    val files = buildWorkspaceSnapshot(repository).files.filter { it.isRegularFile() }
    val support = SymbolSupport()
    outputDir.createDirectories()
    val symbols = files.flatMap { file ->
        val path = repository.relativize(file).invariantSeparatorsPathString
        support.symbols(file).map { Json.encodeToString(IndexedSymbol(it.name, path, it.offset)) }
    }
    outputDir.resolve(INDEX_FILE).writeLines(symbols)
    if (copySnapshot) {
        files.forEach { file -> file.copyTo(outputDir.resolve(SNAPSHOT_DIR).resolve(repository.relativize(file).toString()).also { it.parent.createDirectories() }, overwrite = true) }
    }
    outputDir.resolve(INFO_FILE).writeText(Json.encodeToString(ArtifactInfo(repository.toString(), copySnapshot)))
    println("Indexed ${symbols.size} symbols of ${files.size} files into $outputDir")
}

/**
 * Applies the patch at [patchPath] to a copy of the artifact's repository and resolves each reference on the lines it
 * adds: locally in its file, else by the symbols declared on added lines (the patch's own), else by the artifact's
 * index (pre-existing symbols).
 */
suspend fun evaluateWithIndexArtifact(artifactDir: Path, patchPath: Path): IndexEvaluationMetrics {
    val info = Json.decodeFromString<ArtifactInfo>(artifactDir.resolve(INFO_FILE).readText())
    val source = if (info.hasSnapshot) artifactDir.resolve(SNAPSHOT_DIR) else Path.of(info.repository)
    val indexedNames = artifactDir.resolve(INDEX_FILE).readLines().filter { it.isNotBlank() }
        .map { Json.decodeFromString<IndexedSymbol>(it).name }.toSet()

    val work = Files.createTempDirectory("evaluate-with-index")
    try {
    source.walk().filter { it.isRegularFile() && ".git" !in source.relativize(it).map { part -> part.toString() } }.forEach { file ->
        file.copyTo(work.resolve(source.relativize(file).toString()).also { it.parent.createDirectories() })
    }
    val patch = patchPath.toAbsolutePath()
    val git = ProcessBuilder("git", "apply", "--whitespace=nowarn", patch.toString()).directory(work.toFile()).redirectErrorStream(true).start()
    val gitOutput = git.inputStream.bufferedReader().readText()
    check(git.waitFor() == 0) { "The patch does not apply: $gitOutput" }

    val support = SymbolSupport()
    val addedLines = addedLinesByFile(patch.readLines()).mapKeys { work.resolve(it.key) }.filterKeys { it.exists() }
    val patchNames = addedLines.flatMap { (file, lines) ->
        val starts = lineStarts(file)
        support.symbols(file).filter { lineOf(starts, it.offset) in lines }.map { it.name }
    }.toSet()

    var total = 0
    var preExisting = 0
    var toPatch = 0
    for ((file, lines) in addedLines) {
        val starts = lineStarts(file)
        for (reference in support.references(file).filter { lineOf(starts, it.startOffset) in lines }) {
            total++
            val local = support.resolveLocally(file, reference.startOffset).filter { it.offset != reference.startOffset }
            when {
                local.isNotEmpty() -> if (local.any { lineOf(starts, it.offset) in lines }) toPatch++ else preExisting++
                reference.text in patchNames -> toPatch++
                reference.text in indexedNames -> preExisting++
            }
        }
    }
    return IndexEvaluationMetrics(total, preExisting, toPatch, total - preExisting - toPatch)
    } finally {
        work.toFile().deleteRecursively()
    }
}

/** The 1-based numbers of the lines that the unified diff adds to each file, by the file's path in the patch. */
private fun addedLinesByFile(patch: List<String>): Map<String, Set<Int>> {
    val added = LinkedHashMap<String, MutableSet<Int>>()
    var file: MutableSet<Int>? = null
    var line = 0
    for (text in patch) {
        when {
            text.startsWith("+++ ") -> {
                val path = text.removePrefix("+++ ").substringBefore('\t').trim()
                file = if (path == "/dev/null") null else added.getOrPut(path.removePrefix("b/")) { HashSet() }
            }
            text.startsWith("--- ") -> Unit
            text.startsWith("@@") -> line = Regex("""\+(\d+)""").find(text)?.groupValues?.get(1)?.toInt() ?: 0
            text.startsWith("+") -> file?.add(line++)
            text.startsWith(" ") -> line++
        }
    }
    return added
}

private fun lineStarts(file: Path): List<Int> = file.readText().lineSequence().runningFold(0) { start, line -> start + line.length + 1 }.toList()

private fun lineOf(lineStarts: List<Int>, offset: Int): Int = lineStarts.indexOfLast { it <= offset } + 1
