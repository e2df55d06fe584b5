/*
 * Loads the config named by the first argument and runs a pipeline for one project, or for each
 * project directory under a root. For each project it saves git repository info and the launch
 * setup as JSON, then parses matching source files into a concurrent map from path to syntax tree.
 * It then builds a function-calls file (or reuses an existing one) and runs a resolver that writes
 * the fuzzy definitions file. The map must be filled before the calls collector and resolver
 * receive it. The LLM variants swap in a different resolver, pass snippet sizes and record an
 * empty feature set.
 */
@file:JvmName("MainKt")

package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.files.model.Language
import ai.grazie.code.ml.fuzzy.resolve.dataset.llm.LLMDummyResolver
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.extension
import kotlin.streams.asSequence
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.encodeToString

suspend fun main(args: Array<String>) {
    // A missing first argument stops the program with an IllegalStateException from error.
    val configName = args.getOrNull(0) ?: error("No config file provided")
    when (val config = Config.load(configName)) {
        is ConfigSingle -> processProject(config)
        is ConfigMulti -> processMultipleProjects(config)
        is ConfigLLMSingle -> processProjectLLM(config)
        is ConfigLLMMulti -> processMultipleProjectsLLM(config)
    }
}

private suspend fun processMultipleProjects(config: ConfigMulti) {
    val allProjectsRoot = File(config.allProjectsRoot)
        .takeIf { it.exists() && it.isDirectory }
        ?: error("No such directory: ${config.allProjectsRoot}")
    // This is null when the root is not configured or is not an existing directory; every project
    // then lacks a revision directory and is skipped below.
    val ijDefinitionsRoot = config.ijDefinitionsRoot?.let { File(it).takeIf { it.exists() && it.isDirectory } }
    val features = config.features.map(String::lowercase)
    val languages = config.languages
    val mindefs = config.minDefinitions
    val maxdefs = config.maxDefinitions

    // listFiles returns null on an I/O error, and the !! turns that into a NullPointerException;
    // the directory check above has already run.
    val projectRoots = allProjectsRoot.listFiles()!!.filter { it.isDirectory }
    for (projectRoot in projectRoots) {
        val projectName = projectRoot.name
        // The project runs only if exactly one subdirectory is named by exactly 40 hexadecimal
        // characters; with none or several, singleOrNull yields null and the project is skipped.
        val revisionDirectory = ijDefinitionsRoot?.resolve(projectName)
            ?.listFiles()?.singleOrNull { it.isDirectory && it.name.matches(Regex("^[a-fA-F0-9]{40}\$")) }
        if (revisionDirectory == null) {
            println("No revision directory found for project $projectName, continue without")
            continue
        }
        // Outputs go under the revision directory, so each revision of a project gets its own
        // output location.
        val outputDirectory = revisionDirectory.resolve(config.outputDirectory)
        // Zero or several files ending in ij_definitions.jsonl give null; the project still runs,
        // just without a definitions path.
        val ijDefinitionsFile = revisionDirectory.listFiles()
            ?.singleOrNull { it.name.endsWith("ij_definitions.jsonl") }
            ?.let { File(it.path) }
        if (ijDefinitionsFile == null) {
            println("No ij_definitions.jsonl file found, continue without")
        }
        // Arguments are positional, so their order must match the ConfigSingle constructor.
        val configSingle = ConfigSingle(
            projectRoot.absolutePath,
            ijDefinitionsFile?.absolutePath,
            outputDirectory.absolutePath,
            languages,
            features,
            mindefs,
            maxdefs,
            config.labeledOnly,
            config.useDefaultValues
        )
        // Projects run one after another; an exception in one, such as missing git info, ends the
        // loop for all remaining projects.
        processProject(configSingle)
        println()
    }
}

private suspend fun processProject(config: ConfigSingle) {
    // Normalizing the absolute path makes the name the real directory name: "." becomes /x/y/. and
    // then /x/y, so projectName is "y" rather than ".".
    val projectRoot = File(config.projectRoot).absoluteFile.normalize()
        .takeIf { it.exists() && it.isDirectory }
        ?: error("No such directory: ${config.projectRoot}")
    val projectName = projectRoot.name
    val languages = config.languages.map { Language.findByNameOrUnknown(it) }
    val mindefs = config.minDefinitions
    val maxdefs = config.maxDefinitions
    val features = config.features.map(String::lowercase).toSet()
    val predefinedCallResolution = config.getFunctionCallsFile(projectName)
    // Creates the output directory so that the calls file can be written later.
    predefinedCallResolution.parentFile.mkdirs()
    val fuzzyDefinitionsFile = config.getFuzzyDefinitionsFile(projectName)
    val repoInfoFile = config.repoInfoFile
    val launchSetupFile = config.launchSetupFile
    // An empty string counts the same as no definitions file.
    val ijDefinitionsFile = config.ijDefinitionsFile?.takeIf(String::isNotEmpty)?.let { File(it) }

    // A null result aborts this project before any output file is written.
    val repoInfo = GitRepoInfo.get(projectRoot) ?: error("Cannot get git repo info")
    println("Working with repository: $repoInfo")
    // Both JSON files are overwritten on every run.
    repoInfoFile.writeText(jsonSerializer.encodeToString(repoInfo))
    println("Repo info has been saved to ${repoInfoFile.path}")
    val launchSetup = LaunchSetup(mindefs, maxdefs, features)
    println("Launch setup: $launchSetup")
    launchSetupFile.writeText(jsonSerializer.encodeToString(launchSetup))
    println("Launch setup has been saved to ${launchSetupFile.path}")
    println("Start processing project $projectName: $projectRoot")
    println("Warming up the AST cache")
    // Filled concurrently by parseAllFiles, then the same map is handed to both the calls
    // collector and the resolver.
    val fileToAstCache = ConcurrentHashMap<Path, SyntaxNode>()

    // Only files whose extension belongs to one of the configured languages are parsed; the union
    // across languages is deduplicated into a set.
    parseAllFiles(
        projectRoot.toPath(),
        projectName,
        fileToAstCache,
        languages.flatMap { lang -> DummyResolver.getExtensions(lang) }.toSet()
    )

    // An existing calls file is reused as is, so it must be deleted to force collection again.
    if (predefinedCallResolution.exists()) {
        println("Found function calls $predefinedCallResolution")
    } else {
        val callsCollector = CallsCollector(
            fileToAstCache,
            projectRoot,
            projectName,
            languages,
            predefinedCallResolution,
        )

        callsCollector.run()
        println("Calls have been saved to $predefinedCallResolution")
        // Flushing makes the message appear before any resolver output.
        System.out.flush()
    }
    // Positional arguments, so their order must match the DummyResolver constructor.
    val dummyResolver = DummyResolver(
        fileToAstCache,
        projectRoot.toPath(),
        projectName,
        languages,
        predefinedCallResolution.toPath(),
        fuzzyDefinitionsFile.toPath(),
        ijDefinitionsFile?.toPath(),
        mindefs,
        maxdefs,
        config.labeledOnly,
        config.useDefaultValues,
        config.maxFileDepth,
        config.maxFilesProcessed
    )
    dummyResolver.run()

    println("Fuzzy definitions have been saved to $fuzzyDefinitionsFile")
}

/**
 * Mirrors processMultipleProjects, but builds LLM configs that carry snippet sizes and no feature
 * list.
 */
private suspend fun processMultipleProjectsLLM(config: ConfigLLMMulti) {
    val allProjectsRoot = File(config.allProjectsRoot)
        .takeIf { it.exists() && it.isDirectory }
        ?: error("No such directory: ${config.allProjectsRoot}")
    val ijDefinitionsRoot = config.ijDefinitionsRoot?.let { File(it).takeIf { it.exists() && it.isDirectory } }
    val languages = config.languages
    val mindefs = config.minDefinitions
    val maxdefs = config.maxDefinitions

    val projectRoots = allProjectsRoot.listFiles()!!.filter { it.isDirectory }
    for (projectRoot in projectRoots) {
        val projectName = projectRoot.name
        val revisionDirectory = ijDefinitionsRoot?.resolve(projectName)
            ?.listFiles()?.singleOrNull { it.isDirectory && it.name.matches(Regex("^[a-fA-F0-9]{40}\$")) }
        if (revisionDirectory == null) {
            println("No revision directory found for project $projectName, continue without")
            continue
        }
        val outputDirectory = revisionDirectory.resolve(config.outputDirectory)
        val ijDefinitionsFile = revisionDirectory.listFiles()
            ?.singleOrNull { it.name.endsWith("ij_definitions.jsonl") }
            ?.let { File(it.path) }
        if (ijDefinitionsFile == null) {
            println("No ij_definitions.jsonl file found, continue without")
        }
        val configSingle = ConfigLLMSingle(
            projectRoot.absolutePath,
            ijDefinitionsFile?.absolutePath,
            outputDirectory.absolutePath,
            languages,
            mindefs,
            maxdefs,
            config.labeledOnly,
            config.useDefaultValues,
            config.maxFileDepth,
            config.maxFilesProcessed,
            config.usageSnippetSize,
            config.definitionSnippetSize,
            config.returnSnippetSize
        )
        processProjectLLM(configSingle)
        println()
    }
}

/**
 * Unlike the other pipelines, this one is public, so it can be called from outside this file.
 */
suspend fun processProjectLLM(config: ConfigLLMSingle) {
    val projectRoot = File(config.projectRoot).absoluteFile.normalize()
        .takeIf { it.exists() && it.isDirectory }
        ?: error("No such directory: ${config.projectRoot}")
    val projectName = projectRoot.name
    val languages = config.languages.map { Language.findByNameOrUnknown(it) }
    val mindefs = config.minDefinitions
    val maxdefs = config.maxDefinitions
    val predefinedCallResolution = config.getFunctionCallsFile(projectName)
    predefinedCallResolution.parentFile.mkdirs()
    val fuzzyDefinitionsFile = config.getFuzzyDefinitionsFile(projectName)
    val repoInfoFile = config.repoInfoFile
    val launchSetupFile = config.launchSetupFile
    val ijDefinitionsFile = config.ijDefinitionsFile?.takeIf(String::isNotEmpty)?.let { File(it) }

    val repoInfo = GitRepoInfo.get(projectRoot) ?: error("Cannot get git repo info")
    println("Working with repository: $repoInfo")
    repoInfoFile.writeText(jsonSerializer.encodeToString(repoInfo))
    println("Repo info has been saved to ${repoInfoFile.path}")
    // Records an empty feature set because the LLM config carries no features.
    val launchSetup = LaunchSetup(mindefs, maxdefs, emptySet<String>())
    println("Launch setup: $launchSetup")
    launchSetupFile.writeText(jsonSerializer.encodeToString(launchSetup))
    println("Launch setup has been saved to ${launchSetupFile.path}")
    println("Start processing project $projectName: $projectRoot")
    println("Warming up the AST cache")
    val fileToAstCache = ConcurrentHashMap<Path, SyntaxNode>()

    parseAllFiles(
        projectRoot.toPath(),
        projectName,
        fileToAstCache,
        languages.flatMap { lang -> DummyResolver.getExtensions(lang) }.toSet()
    )

    if (predefinedCallResolution.exists()) {
        println("Found function calls $predefinedCallResolution")
    } else {
        val callsCollector = CallsCollector(
            fileToAstCache,
            projectRoot,
            projectName,
            languages,
            predefinedCallResolution,
        )

        callsCollector.run()
        println("Calls have been saved to $predefinedCallResolution")
        System.out.flush()
    }
    // Gets the three snippet sizes instead of the file depth and file count limits that
    // DummyResolver receives.
    val dummyResolver = LLMDummyResolver(
        fileToAstCache,
        projectRoot.toPath(),
        projectName,
        languages,
        predefinedCallResolution.toPath(),
        fuzzyDefinitionsFile.toPath(),
        ijDefinitionsFile?.toPath(),
        mindefs,
        maxdefs,
        config.labeledOnly,
        config.useDefaultValues,
        config.usageSnippetSize,
        config.definitionSnippetSize,
        config.returnSnippetSize
    )
    dummyResolver.run()

    println("Fuzzy definitions have been saved to $fuzzyDefinitionsFile")
}

/**
 * Walks the project tree, parses matching files concurrently on the IO dispatcher and stores each
 * tree in fileToAstCache. It stops early once heap use passes the threshold, leaving a partial
 * cache.
 */
private suspend fun parseAllFiles(
    projectRoot: Path,
    projectName: String,
    fileToAstCache: ConcurrentHashMap<Path, SyntaxNode>,
    fileExtensionsToParse: Set<String>
) {
    // Heap counts as nearly full above 80% of the maximum
    fun isMemoryUsageHigh(runtime: Runtime): Boolean {
        // Used heap is allocated minus free memory, measured against the maximum heap; for
        // example, 900 MB used of a 1000 MB maximum gives 0.9, which exceeds 0.8.
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val maxMemory = runtime.maxMemory()
        val memoryUsageRatio = usedMemory.toDouble() / maxMemory.toDouble()
        return memoryUsageRatio > 0.8
    }

    val runtime = Runtime.getRuntime()
    val startTime = TimeSource.Monotonic.markNow()
    val successfullyParsed = AtomicInteger(0)
    // Once set, inner flows that have not started yet emit nothing, so no new parsing begins.
    var cancelled = false
    try {
        withContext(Dispatchers.IO) {
            // use closes the directory stream from Files.walk however the flow ends.
            Files.walk(projectRoot).use { walk -> walk
                .filter { file -> Files.isRegularFile(file) }
                .filter { file -> file.extension in fileExtensionsToParse }
                .map { it.toFile() }.asSequence().asFlow()
                .flatMapMerge { file ->
                    flow {
                        // Checked per file inside the merged flow, so a file whose flow started
                        // before cancellation can still finish parsing.
                        if (!cancelled) {
                            // flatMapMerge runs several of these inner flows at once, so parse
                            // calls overlap and results arrive in no fixed file order.
                            emit(file.toPath() to parseFile(file))
                        }
                    }
                }
                .onEach { (path, ast) ->
                    // Stop preparsing once memory gets tight
                    if (isMemoryUsageHigh(runtime)) {
                        // The memory check runs after a file is parsed but before it is stored, so
                        // the tree that triggered the stop is dropped.
                        cancelled = true
                        // This exception is rethrown by the catch operator below and ends up in
                        // the outer try, which reports the partial count.
                        throw CancellationException("High memory usage")
                    }
                    fileToAstCache[path] = ast
                    successfullyParsed.incrementAndGet()
                }
                .catch { e ->
                    if (e is CancellationException) throw e
                    // Any other upstream error is printed, and the flow then completes normally,
                    // so files not yet stored stay out of the cache.
                    e.printStackTrace()
                }
                .collect()
            }
        }
    } catch (e: CancellationException) {
        // The count covers only the trees actually stored in the cache.
        println("Preparsed only ${successfullyParsed.get()} files because of high memory usage")
    }
    // Timing is printed whether parsing finished or stopped early.
    println("Parsing took ${startTime.elapsedNow()} for $projectName")
}
