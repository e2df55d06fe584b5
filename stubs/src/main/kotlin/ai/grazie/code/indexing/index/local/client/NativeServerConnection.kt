// Stands in for the native local embeddings server ("embedding_service", a downloaded binary reached over
// gRPC): the same calls, answered in-process. Each storage keeps its texts and vectors in one file on disk,
// texts are embedded by a deterministic local embedding (a random projection of the hashed words), and
// searches are brute-force nearest neighbours under the storage's metric and quantization.
package ai.grazie.code.indexing.index.local.client

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.math.sqrt
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.embark.local.server.stubs.Embeddings

/** How the server is started: where its storages live. */
data class NativeServerStartupArguments(val indicesRoot: Path)

class NativeServerConnection private constructor(private val indicesRoot: Path) {
    private class Entry(val text: String?, val vector: FloatArray)

    private val storages = ConcurrentHashMap<Path, MutableMap<Long, Entry>>()

    /**
     * Always false, since this stub opens no gRPC channel; a gRPC channel reports being shut down
     * once shutdown has been called on it.
     */
    fun isChannelShutdown(): Boolean = false

    /**
     * No channel is rebuilt here: the same object comes back, with the storages it has already
     * loaded.
     */
    fun withNewChannel(): NativeServerConnection = this

    /**
     * Both flags are ignored and nothing is stopped, so later calls still work on the same
     * in-memory storages, unlike a gRPC channel after shutdown, which rejects new calls.
     */
    fun shutdown(now: Boolean, killProcess: Boolean = true) = Unit

    fun filterAbsentIds(request: Embeddings.absent_ids_request): Embeddings.absent_ids_response {
        val entries = entries(request.storage)
        return Embeddings.absent_ids_response.newBuilder().addAllAbsentIds(request.idsList.filter { it !in entries }).build()
    }

    fun ensureTextsPresent(request: Embeddings.texts_present_request): Embeddings.texts_present_response {
        val entries = entries(request.storage)
        synchronized(entries) {
            request.entitiesList.forEach { entries[it.id] = Entry(it.text, embed(it.text, request.storage.dimensions)) }
            save(request.storage, entries)
        }
        return Embeddings.texts_present_response.getDefaultInstance()
    }

    fun ensureVectorsPresent(request: Embeddings.vectors_present_request): Embeddings.vectors_present_response {
        val entries = entries(request.storage)
        synchronized(entries) {
            request.entitiesList.forEach { entries[it.id] = Entry(null, it.vectorList.toFloatArray()) }
            save(request.storage, entries)
        }
        return Embeddings.vectors_present_response.getDefaultInstance()
    }

    fun searchByText(request: Embeddings.search_by_text_request): Embeddings.search_response =
        search(request.storage, embed(request.text, request.storage.dimensions), request.topK)

    fun searchByVector(request: Embeddings.search_by_vector_request): Embeddings.search_response =
        search(request.storage, request.vectorList.toFloatArray(), request.topK)

    fun clearStorage(request: Embeddings.clear_request): Embeddings.clear_response {
        entries(request.storage).clear()
        storageFile(request.storage).deleteIfExists()
        return Embeddings.clear_response.getDefaultInstance()
    }

    fun startIndexingSession(request: Embeddings.start_request): Embeddings.start_response {
        entries(request.storage)
        return Embeddings.start_response.newBuilder().setStatus(Embeddings.status_code.OK).build()
    }

    fun finishIndexingSession(request: Embeddings.finish_request): Embeddings.finish_response {
        val entries = entries(request.storage)
        synchronized(entries) { save(request.storage, entries) }
        return Embeddings.finish_response.getDefaultInstance()
    }

    fun getStorageStats(request: Embeddings.stats_request): Embeddings.stats_response {
        val entries = entries(request.storage)
        val texts = entries.filterValues { it.text != null }
        return Embeddings.stats_response.newBuilder()
            .setTextCount(texts.size.toLong())
            .addAllTexts(texts.map { (id, entry) -> Embeddings.text_entity.newBuilder().setId(id).setText(entry.text).build() })
            .setTextWithVectorCount(texts.size.toLong())
            .setVectorCount(entries.size.toLong())
            .build()
    }

    /** One item per text: its similarity to the request's text. */
    fun estimateSimilarity(request: Embeddings.similarity_request): Embeddings.similarity_response {
        val info = request.storage
        val target = embed(request.text, info.dimensions)
        val items = request.textsList.map { text ->
            Embeddings.simple_vector.newBuilder().addValues(1f - distance(info, embed(text, info.dimensions), target)).build()
        }
        return Embeddings.similarity_response.newBuilder().addAllItems(items).setStorage(info).build()
    }

    private fun search(info: Embeddings.storage_info, query: FloatArray, topK: Int): Embeddings.search_response {
        val scored = entries(info).entries
            .map { (id, entry) -> id to distance(info, entry.vector, query) }
            .sortedWith(compareBy<Pair<Long, Float>> { it.second }.thenBy { it.first })
            .take(if (topK > 0) topK else Int.MAX_VALUE)
        return Embeddings.search_response.newBuilder()
            .addAllEntries(scored.map { (id, distance) -> Embeddings.scored_entry.newBuilder().setId(id).setDistance(distance).build() })
            .build()
    }

    /** The distance under the storage's metric; bit-quantized vectors compare their signs. */
    private fun distance(info: Embeddings.storage_info, a: FloatArray, b: FloatArray): Float {
        if (info.quantization == Embeddings.quantization_enum.QUANTIZATION_B1 || info.metric == Embeddings.metric_enum.METRIC_HAMMING) {
            return a.indices.count { (a[it] > 0f) != (b[it] > 0f) }.toFloat()
        }
        val dot = a.indices.sumOf { (a[it] * b[it]).toDouble() }
        return when (info.metric) {
            Embeddings.metric_enum.METRIC_L2SQ -> a.indices.sumOf { ((a[it] - b[it]) * (a[it] - b[it])).toDouble() }.toFloat()
            Embeddings.metric_enum.METRIC_IP -> (1.0 - dot).toFloat()
            else -> (1.0 - dot / (norm(a) * norm(b)).coerceAtLeast(1e-9)).toFloat()
        }
    }

    private fun norm(v: FloatArray): Double = sqrt(v.sumOf { (it * it).toDouble() })

    private fun entries(info: Embeddings.storage_info): MutableMap<Long, Entry> =
        storages.computeIfAbsent(storageFile(info)) { file -> load(file) }

    private fun storageFile(info: Embeddings.storage_info): Path {
        val parts = info.location.pathList
        val dir = if (parts.isEmpty()) indicesRoot else parts.drop(1).fold(indicesRoot.resolve(parts.first())) { acc, part -> acc.resolve(part) }
        return dir.resolve("vectors.bin")
    }

    private fun load(file: Path): MutableMap<Long, Entry> {
        val entries = LinkedHashMap<Long, Entry>()
        if (!file.exists()) return entries
        DataInputStream(Files.newInputStream(file).buffered()).use { input ->
            repeat(input.readInt()) {
                val id = input.readLong()
                val text = if (input.readBoolean()) input.readUTF() else null
                entries[id] = Entry(text, FloatArray(input.readInt()) { input.readFloat() })
            }
        }
        return entries
    }

    private fun save(info: Embeddings.storage_info, entries: Map<Long, Entry>) {
        val file = storageFile(info)
        file.parent.createDirectories()
        DataOutputStream(Files.newOutputStream(file).buffered()).use { out ->
            out.writeInt(entries.size)
            entries.forEach { (id, entry) ->
                out.writeLong(id)
                out.writeBoolean(entry.text != null)
                entry.text?.let(out::writeUTF)
                out.writeInt(entry.vector.size)
                entry.vector.forEach(out::writeFloat)
            }
        }
    }

    companion object {
        /** The stand-in runs in-process: no binary is started, so [isReady] and the endpoint registry go unused. */
        internal fun create(
            executablePath: Path,
            startupArguments: NativeServerStartupArguments,
            heartbeatInterval: Duration,
            serverScope: CoroutineScope,
            endpointRegistry: NativeServerEndpointRegistry,
            isReady: suspend () -> Boolean,
            onUnavailable: () -> Unit,
        ): NativeServerConnection = NativeServerConnection(startupArguments.indicesRoot)

        private val WORD = Regex("[A-Za-z][a-z]*|[A-Z]+(?![a-z])|[0-9]+")

        /**
         * The words of [text] (identifiers split at case changes, lower-cased), each spread over all
         * [dimensions] by a sign hash of word and dimension: a random projection of the word counts.
         */
        fun embed(text: String, dimensions: Int): FloatArray {
            val vector = FloatArray(dimensions.coerceAtLeast(1))
            WORD.findAll(text).map { it.value.lowercase() }.groupingBy { it }.eachCount().forEach { (word, count) ->
                val seed = word.hashCode().toLong() * -0x61c8864680b583ebL
                for (j in vector.indices) {
                    var h = seed + j * 0x2545F4914F6CDD1DL
                    h = (h xor (h ushr 31)) * -0x40a7b892e31b1a47L
                    h = h xor (h ushr 29)
                    vector[j] += if (h and 1L == 0L) count.toFloat() else -count.toFloat()
                }
            }
            return vector
        }
    }
}
