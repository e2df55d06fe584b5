package ai.grazie.code.features.repomap

import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider

import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * A map of a repository: a graph whose vertices are files and whose edges lead from a file to the files that
 * define what it references, weighted by the number of such references and labelled with the names used.
 * Files are ranked by PageRank over it, personalised towards the files or names a caller is interested in.
 *
 * [processFile] (re)reads a file in the background, in [cs] on [dispatcher] with at most [concurrency] files at
 * a time: its references ([referenceProvider]) are resolved ([resolveProvider]) and become its outgoing edges.
 * Definitions in paths that the workspace excludes make no edges. With a [symbolIndex], the file is indexed
 * anew first, and definitions are looked up in the index.
 */
class RepoMap<Path, Reference>(
    private val referenceProvider: ReferenceProvider<Path, Reference>,
    private val resolveProvider: ResolveProvider<Path, Reference>,
    private val select: FileSystemProvider.Select<Path>,
    private val cs: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val concurrency: Int = DEFAULT_CONCURRENCY,
    private val symbolIndex: MutableSymbolIndex<Path>? = null,
    private val workspaceProvider: WorkspaceProvider<Path>? = null,
) {
    constructor(
        referenceProvider: ReferenceProvider<Path, Reference>,
        resolveProvider: ResolveProvider<Path, Reference>,
        workspaceProvider: WorkspaceProvider<Path>,
        select: FileSystemProvider.Select<Path>,
        cs: CoroutineScope,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        concurrency: Int = DEFAULT_CONCURRENCY,
    ) : this(referenceProvider, resolveProvider, select, cs, dispatcher, concurrency, null, workspaceProvider)

    private class Edge {
        var weight: Double = 0.0
        val identifiers: MutableMap<String, Int> = HashMap()
    }

    private val vertices: MutableSet<Path> = ConcurrentHashMap.newKeySet()
    private val edges = ConcurrentHashMap<Path & Any, MutableMap<Path & Any, Edge>>()
    private val definitions = ConcurrentHashMap<Path & Any, Map<String, List<SourcePosition<Path>>>>()
    private val semaphore = Semaphore(concurrency)
    private val jobsLock = Mutex()
    private val jobs = ArrayList<Job>()

    @Volatile
    private var frozen: Map<Path, Double>? = null

    /** The files of the map. */
    val files: Set<Path> get() = vertices

    /** Reads [path] (again) in the background; [waitForRequestedFilesToBeProcessed] waits for it. */
    suspend fun processFile(path: Path & Any) {
        val job = cs.launch(dispatcher) { semaphore.withPermit { process(path) } }
        jobsLock.withLock { jobs += job }
    }

    suspend fun waitForRequestedFilesToBeProcessed() {
        while (true) {
            val pending = jobsLock.withLock { jobs.toList().also { jobs.clear() } }
            if (pending.isEmpty()) return
            pending.joinAll()
        }
    }

    /** Waits for the files requested so far and ranks them once; later rankings without personalisation reuse it. */
    suspend fun freeze() {
        waitForRequestedFilesToBeProcessed()
        frozen = rank(emptyMap(), emptySet())
    }

    private suspend fun process(path: Path & Any) {
        vertices += path
        frozen = null
        symbolIndex?.update(path)
        if (!referenceProvider.isApplicable(path) || !resolveProvider.isApplicable(path)) return
        val outgoing = HashMap<Path & Any, Edge>()
        val defined = HashMap<String, MutableList<SourcePosition<Path>>>()
        referenceProvider.collectReferences(path).collect { reference ->
            val identifier = referenceProvider.text(path, reference)
            resolveProvider.resolve(path, reference).collect { definition ->
                val target = definition.path ?: return@collect
                if (workspaceProvider?.isExcluded(target) == true) return@collect
                val edge = outgoing.getOrPut(target) { Edge() }
                edge.weight += 1.0
                if (identifier != null) {
                    edge.identifiers.merge(identifier, 1, Int::plus)
                    defined.getOrPut(identifier) { ArrayList() }.let { if (definition !in it) it += definition }
                }
            }
        }
        outgoing.keys.forEach { vertices += it }
        edges[path] = outgoing
        definitions[path] = defined
    }

    /** Adds an edge of [weight] from [from] to [to] for a reference named [identifier]. */
    internal fun addEdge(from: Path & Any, to: Path & Any, weight: Double, identifier: String?) {
        vertices += from
        vertices += to
        val edge = edges.getOrPut(from) { HashMap() }.getOrPut(to) { Edge() }
        edge.weight += weight
        identifier?.let { edge.identifiers.merge(it, 1, Int::plus) }
    }

    internal fun addVertex(path: Path & Any) {
        vertices += path
    }

    /**
     * The files ranked by their importance for [identifiers], highest first: files that define (or reference
     * through edges named by) the identifiers get the personalisation, and edges named by them weigh more.
     */
    fun getScores(identifiers: Set<String>): Map<Path, Double> {
        val names = identifiers.filter { it.isNotBlank() }.toSet()
        return rank(personalizationFor(names), names)
    }

    private fun personalizationFor(names: Set<String>): Map<Path, Double> {
        val personalization = HashMap<Path, Double>()
        edges.values.forEach { outgoing ->
            outgoing.forEach { (to, edge) -> if (edge.identifiers.keys.any { it in names }) personalization.merge(to, 1.0, Double::plus) }
        }
        names.forEach { name -> symbolIndex?.find(name)?.forEach { personalization.merge(it.path, 1.0, Double::plus) } }
        return personalization
    }

    /** The files most important to [path], highest first, [path] itself left out. */
    fun getImportantFilesFor(path: Path, limit: Int): List<Path> =
        rank(mapOf(path to 1.0), emptySet()).keys.filter { it != path }.take(limit)

    /**
     * The definitions named [name] (or, when [fuzzy], whose names contain it, ignoring case), with their
     * names: from the symbol index when there is one, else from the references resolved so far.
     */
    fun getDefinitions(name: String, fuzzy: Boolean = false): Sequence<Pair<String, SourcePosition<Path>>> {
        val accepts: (String) -> Boolean = if (fuzzy) { it -> it.contains(name, ignoreCase = true) } else { it -> it == name }
        symbolIndex?.let { index -> return index.find(accepts).asSequence() }
        return definitions.values.asSequence()
            .flatMap { it.entries }
            .filter { accepts(it.key) }
            .flatMap { (identifier, positions) -> positions.map { identifier to it } }
            .distinct()
    }

    /**
     * Prints the map to [out]: with [ranked], the [top] files by rank (personalised towards [personalization]
     * and the files named by [tags]) with their scores; otherwise every edge with the names it carries.
     */
    fun dumpGraph(
        personalization: Path? = null,
        ranked: Boolean = false,
        top: Int = Int.MAX_VALUE,
        out: PrintStream = System.out,
        tags: Set<String> = emptySet(),
    ) {
        if (ranked) {
            val personalized = personalizationFor(tags) + listOfNotNull(personalization).associateWith { 1.0 }
            val scores = rank(personalized, tags)
            scores.entries.take(top).forEachIndexed { index, (path, score) ->
                out.println("${index + 1}. ${select.toAbsolutePathString(path)} ${"%.6f".format(score)}")
            }
        } else {
            edges.entries.sortedBy { select.toAbsolutePathString(it.key) }.forEach { (from, outgoing) ->
                outgoing.entries.sortedBy { select.toAbsolutePathString(it.key) }.forEach { (to, edge) ->
                    out.println("${select.toAbsolutePathString(from)} -> ${select.toAbsolutePathString(to)} ${edge.weight} ${edge.identifiers.keys.sorted()}")
                }
            }
        }
    }

    /**
     * PageRank over the weighted edges with damping [DAMPING]; teleports (and dangling files) go by
     * [personalization], or evenly when it is empty. Edges named by [boosted] identifiers weigh [BOOST] times more.
     */
    private fun rank(personalization: Map<Path, Double>, boosted: Set<String>): Map<Path, Double> {
        if (personalization.isEmpty() && boosted.isEmpty()) frozen?.let { return it }
        val nodes = vertices.toList()
        if (nodes.isEmpty()) return emptyMap()
        val index = nodes.withIndex().associate { it.value to it.index }
        val n = nodes.size
        val teleport = DoubleArray(n).also { vector ->
            val known = personalization.filterKeys { it in index }
            if (known.isEmpty()) vector.fill(1.0 / n)
            else known.values.sum().let { total -> known.forEach { (path, weight) -> vector[index.getValue(path)] = weight / total } }
        }
        val links = Array(n) { ArrayList<Pair<Int, Double>>() }
        edges.forEach { (from, outgoing) ->
            val i = index[from] ?: return@forEach
            outgoing.forEach { (to, edge) ->
                val weight = edge.weight * (if (edge.identifiers.keys.any { it in boosted }) BOOST else 1.0)
                index[to]?.let { j -> if (j != i) links[i] += j to weight }
            }
        }
        val outWeight = DoubleArray(n) { i -> links[i].sumOf { it.second } }
        var scores = teleport.copyOf()
        for (iteration in 0 until MAX_ITERATIONS) {
            val next = DoubleArray(n)
            var dangling = 0.0
            for (i in 0 until n) {
                if (outWeight[i] == 0.0) dangling += scores[i]
                else links[i].forEach { (j, weight) -> next[j] += DAMPING * scores[i] * weight / outWeight[i] }
            }
            for (j in 0 until n) next[j] += (DAMPING * dangling + 1 - DAMPING) * teleport[j]
            val change = (0 until n).sumOf { kotlin.math.abs(next[it] - scores[it]) }
            scores = next
            if (change < TOLERANCE) break
        }
        return nodes.indices.sortedWith(compareByDescending<Int> { scores[it] }.thenBy { select.toAbsolutePathString(nodes[it]) })
            .associate { nodes[it] to scores[it] }
    }

    /** Gathers vertices and edges first and makes the map of them ([build]). */
    class Builder<Path, Reference> private constructor() {
        private val vertices = LinkedHashSet<Path & Any>()
        private val edges = ArrayList<Triple<Pair<Path & Any, Path & Any>, Double, String?>>()

        fun addVertex(path: Path) {
            vertices += path!!
        }

        fun updateEdge(from: Path, to: Path, weight: Double, identifier: String?) {
            edges += Triple(from!! to to!!, weight, identifier)
        }

        fun build(
            referenceProvider: ReferenceProvider<Path, Reference>,
            resolveProvider: ResolveProvider<Path, Reference>,
            select: FileSystemProvider.Select<Path>,
            cs: CoroutineScope,
            workspace: WorkspaceProvider<Path>,
        ): RepoMap<Path, Reference> = RepoMap(referenceProvider, resolveProvider, workspace, select, cs).also { map ->
            vertices.forEach { map.addVertex(it) }
            edges.forEach { (ends, weight, identifier) -> map.addEdge(ends.first, ends.second, weight, identifier) }
        }

        companion object {
            fun <Path, Reference> create(): Builder<Path, Reference> = Builder()
        }
    }

    companion object {
        const val DEFAULT_CONCURRENCY: Int = 8
        private const val DAMPING = 0.85
        private const val BOOST = 10.0
        private const val MAX_ITERATIONS = 100
        private const val TOLERANCE = 1e-9
    }
}
