/*
 * Sends each indexable chunk of a file, together with the whole file text, to an LLM chat that
 * answers yes or no on whether the chunk has an unexpected splitting problem. It streams every
 * file with at least one flagged chunk into a JSON report. init resets the counters, writes the
 * report header and starts a background writer that drains the channel. validateFile checks chunks
 * concurrently under a shared semaphore. finish closes the channel, waits for the writer, writes
 * the totals and then uploads the file. Calls must go init, then validateFile any number of times,
 * then finish, because the later calls use the channel, writer and job that init creates.
 */
package ai.grazie.code.indexing.index.chunkAnalyzer

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.headers
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Validates each indexed chunk via an LLM and generates a detailed analysis report.
 */
class ChunkAnalyzer(
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val gatewayClient: SuspendableAPIGatewayClient,
) {
    /**
     * Milliseconds set by init; used both in the report file name and in its "time" field.
     */
    private var startTime = 0L
    /**
     * The counters are atomic because concurrent validateFile calls, and the chunk coroutines
     * inside them, update them at the same time; init zeroes them and finish writes them into the
     * report.
     */
    private val totalFiles = AtomicInteger()
    /**
     * Counts files that had at least one chunk answered with HasUnknownIssue.
     */
    private val incorrectFiles = AtomicInteger()
    private val totalChunks = AtomicInteger()
    /**
     * Counts HasUnknownIssue answers only; Invalid answers are included in totalChunks but never
     * here.
     */
    private val incorrectChunks = AtomicInteger()

    /**
     * Pretty printing gives multi-line JSON for each file, which the writer indents under
     * "results"; explicitNulls = false leaves out a null issueReason.
     */
    private val json = Json {
        prettyPrint = true
        explicitNulls = false
    }

    /**
     * Shared by all validateFile calls on this instance, so at most 100 analyzeChunk calls run at
     * once in total, not per file.
     */
    private val llmSemaphore = Semaphore(100)

    /**
     * Created by init; touching it before init throws UninitializedPropertyAccessException.
     */
    lateinit var channel: Channel<AnalyzedFile>

    private lateinit var writerJob: Job
    private lateinit var reportFile: File
    private lateinit var reportFileWriter: BufferedWriter

    suspend fun init(projectDir: Path, indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        startTime = System.currentTimeMillis()
        totalChunks.set(0)
        totalFiles.set(0)
        incorrectChunks.set(0)
        incorrectFiles.set(0)

        // For repo "org/proj" and startTime 123 this resolves to chunk-analysis-proj-123.json in
        // projectDir.
        reportFile = projectDir.resolve(
            "chunk-analysis-${snapshot.repo.substringAfterLast('/')}-$startTime.json"
        ).toFile()

        // With capacity 1000, send suspends once 1000 results are waiting to be written, so a slow
        // disk slows validateFile instead of growing memory.
        channel = Channel<AnalyzedFile>(1000)

        withContext(Dispatchers.IO) {
            // Opened in append mode, so an existing file with the same name keeps its old content
            // ahead of this header.
            reportFileWriter = OutputStreamWriter(FileOutputStream(reportFile, true), StandardCharsets.UTF_8).buffered()
            // The header opens the object and the "results" array; only finish closes them, so the
            // file is not complete JSON until then.
            reportFileWriter.write("{\n")
            reportFileWriter.write("  \"time\": $startTime,\n")
            reportFileWriter.write("  \"repo\": \"${snapshot.repo}\",\n")
            reportFileWriter.write("  \"revision\": \"${snapshot.rev}\",\n")
            // The name passes through the serializer, which adds the quotes and escapes any
            // special characters.
            reportFileWriter.write("  \"indexDescriptorName\": ${json.encodeToString(String.serializer(), indexDescriptor.name)},\n")
            reportFileWriter.write("  \"results\": [\n")
        }

        // Runs in its own scope on the IO dispatcher, not the caller's, and is the only coroutine
        // that writes results, so entries never interleave; the loop ends once the channel is
        // closed and drained.
        writerJob = CoroutineScope(Dispatchers.IO).launch {
            var first = true
            for (result in channel) {
                val resultJson = json.encodeToString(AnalyzedFile.serializer(), result)

                // A separator goes before every entry except the first, so three results are
                // written as r1, ",\n", r2, ",\n", r3 with no trailing comma.
                if (!first) {
                    reportFileWriter.write(",\n")
                }
                // Every line of the pretty-printed entry gets four spaces, nesting it inside the
                // results array.
                reportFileWriter.write(resultJson.prependIndent("    "))

                first = false
            }
        }
    }

    suspend fun finish() {
        // Closing lets the writer loop finish after it drains the buffered results; the join then
        // ensures every entry is on disk before the footer is appended.
        channel.close()

        writerJob.join()

        withContext(Dispatchers.IO) {
            // use closes the writer, and so flushes it, even if one of the footer writes throws.
            reportFileWriter.use {
                // Starts with a newline because the last entry was written without one.
                reportFileWriter.write("\n  ],\n")
                reportFileWriter.write("  \"totalProcessedFiles\": ${totalFiles.get()},\n")
                reportFileWriter.write("  \"totalIncorrectFiles\": ${incorrectFiles.get()},\n")
                reportFileWriter.write("  \"totalProcessedChunks\": ${totalChunks.get()},\n")
                reportFileWriter.write("  \"totalIncorrectChunks\": ${incorrectChunks.get()}\n")
                reportFileWriter.write("}\n")
            }
        }

        // The upload runs only after the writer is closed, so readText sees the complete report.
        logger.info { "Chunk validation report saved to ${reportFile.name}" }

        // Upload report
        uploadReport()
    }

    /**
     * Sends the whole report file as a JSON body in a PUT request whose name parameter is the file
     * name without ".json", for example chunk-analysis-proj-123. Any exception is logged rather
     * than thrown, so finish completes even when the upload fails.
     */
    private suspend fun uploadReport() {
        try {
            logger.info { "Uploading report to https://reports.example/chunking-analysis" }
            val filename = reportFile.name
            val uploadUrl = "$REPORT_UPLOAD_URL/report?" +
                    "name=${filename.substringBeforeLast(".json")}"

            // A new client is created for each upload and closed by use.
            HttpClient(CIO).use { client ->
                val response = client.put(uploadUrl) {
                    headers {
                        // The token header value is read from an environment variable at upload
                        // time.
                        append("Space-Token", System.getenv("SPACE_TOKEN"))
                    }
                    setBody(reportFile.readText())
                    contentType(ContentType.Application.Json)
                }

                // A non-success status is only logged as an error; the local report file stays in
                // place either way.
                if (response.status.isSuccess()) {
                    logger.info { "Report successfully uploaded to $uploadUrl" }
                } else {
                    logger.error { "Failed to upload report to $uploadUrl: ${response.status}" }
                }
            }
        } catch (e: Exception) {
            logger.error(e) { "Error uploading report" }
        }
    }

    /**
     * Only IndexableChunk entities are analyzed and counted; other entity types in the list are
     * ignored.
     */
    suspend fun validateFile(path: Path, entities: List<IndexableEntity>) {
        totalFiles.incrementAndGet()

        var hasInvalidChunk = false

        val indexableChunks = entities.filterIsInstance<IndexableChunk>()
        totalChunks.addAndGet(indexableChunks.size)
        // The full file text is read once and embedded in every chunk's prompt.
        val fileContent = documentProvider.charsByPath(path).toString()

        // coroutineScope waits for every chunk; if one analysis throws, such as after its retries
        // run out, the sibling tasks are cancelled and the exception leaves validateFile before
        // anything is sent.
        val analyzedChunks = coroutineScope {
            indexableChunks
                .map { chunk ->
                    async {
                        // Limit maximum parallel LLM requests made on local machine, other requests are delayed
                        val analysisOutcome = llmSemaphore.withPermit {
                            analyzeChunk(path, fileContent, chunk.indexableContent)
                        }

                        // Invalid outcomes become null and are removed by filterNotNull, so they
                        // are missing from the report but still counted in totalChunks.
                        if (analysisOutcome is ChunkAnalysisOutcome.Invalid) {
                            logger.warn { "[Chunk analyzer] Failed to analyze chunk: ${chunk.id.sourcePosition}\ntext:\n${chunk.indexableContent}" }
                            return@async null
                        }

                        if (analysisOutcome is ChunkAnalysisOutcome.HasUnknownIssue) {
                            hasInvalidChunk = true
                            incorrectChunks.incrementAndGet()
                        }

                        val startOffset = chunk.id.sourcePosition.startOffset
                        val endOffset = chunk.id.sourcePosition.endOffset
                        // Meta keys are replaced by their display names so the map can go into the
                        // report.
                        val meta = chunk.meta.mapKeys { metaKey -> metaKey.key.displayName }

                        // The reason is set only for flagged chunks; for others it is null and so
                        // omitted from the JSON.
                        val reason = (analysisOutcome as? ChunkAnalysisOutcome.HasUnknownIssue)?.reason

                        // Clean chunks are kept beside flagged ones, so the report shows how the
                        // whole file was split.
                        AnalyzedChunk(
                            startOffset = startOffset,
                            endOffset = endOffset,
                            meta = meta,
                            hasIssue = analysisOutcome is ChunkAnalysisOutcome.HasUnknownIssue,
                            issueReason = reason,
                        )
                    }
                }
                .awaitAll()
                .filterNotNull()
        }

        // Files where no chunk was flagged, including those whose answers were all "no" or
        // Invalid, are counted but left out of the report.
        if (!hasInvalidChunk) {
            return
        }

        val language = languageProvider.language(path)

        // May suspend while the channel buffer is full.
        channel.send(
            AnalyzedFile(
                filePath = path.toString(),
                fileContent = fileContent,
                language = language.name,
                analyzedChunks = analyzedChunks,
            )
        )

        incorrectFiles.incrementAndGet()
    }

    /**
     * Builds a prompt from the file path, the full file text and the chunk, then maps the first
     * line of the model's reply to an outcome.
     */
    internal suspend fun analyzeChunk(
        filePath: Path,
        fileContent: String,
        chunk: String
    ): ChunkAnalysisOutcome {
        val jsonString = try {
            // Tries up to 3 times; ContentTooLarge is not retried and is turned into Invalid
            // below, while other errors are retried and propagate after the last attempt.
            gatewayClient.withHttpBackoff(
                maxAttempts = 3,
                retriableExceptionChecker = { it !is HTTPStatusException.ContentTooLarge },
            ) {
                // The streamed reply is collected in full, and only its text pieces are joined
                // into one string.
                llm().v8().chat(
                    promptId = LLMPromptID("EmbArk chunk Judge-based validation prompt"),
                    model = OpenAIProfileIDs.Chat.GPT5_Mini,
                    chat = LLMChat(
                        LLMChatSystemMessage(
                            "You are an expert in code chunking and semantic search indexing.\n" +
                                    "Your task is to detect unknown problems in code chunks — not the expected ones.\n" +
                                    "Answer \"yes\" or \"no\" on the first line. If \"yes\", add a brief reason on the second line."
                        ),
                        LLMChatUserMessage(
                            """
                            You are reviewing chunks produced by a code chunker for unknown splitting issues.
    
                            You are reviewing code chunks for unknown chunking problems only.
                            Answer "yes" only if the chunk does NOT match any known correct or known incorrect pattern below.
    
                            Known CORRECT patterns — answer "no", these are fine:
                            - Any block of code where you can understand what is happening from reading it. Variable, function names, etc. convey intent even if declared elsewhere — missing declarations are NOT a problem.
                            
                            Known INCORRECT patterns — answer "no", these are expected and already handled:
                            - Chunks with only import statements or package declarations.
                            - Bare class/interface/object/function declarations with no body (e.g. just the header line and an opening brace, or just the signature).
                            
                            Answer "yes" only for chunks that fit neither category above — genuinely unexpected splitting artifacts
                            that a developer would not recognize as either valid code or a known degenerate case.       
                            
                            File: $filePath
                                
                            File content:
                            <fileContent>
                            $fileContent
                            </fileContent>
                            
                            Code chunk:
                            <codeChunk>
                            $chunk
                            </codeChunk>
                            
                            Does this chunk have an unknown problem (not covered by the known patterns above)?
                            Answer "yes" or "no" on the first line. If "yes", add a brief reason on the second line.
                            """.trimIndent()
                        ),
                    ),
                    attributes = Attributes(),
                )
                    .toList()
                    .filterIsInstance<LLMStreamText>()
                    .joinToString("") { it.content }
            }
        } catch (e: HTTPStatusException.ContentTooLarge) {
            logger.warn { "[Chunk analyzer] Content too large for LLM, skipping chunk" }
            return ChunkAnalysisOutcome.Invalid
        }

        // With a limit of 2, only the first newline splits, so "yes\ncut mid-expression\nmore"
        // gives the answer "yes" and the reason "cut mid-expression\nmore".
        val split = jsonString.split("\n", limit = 2)
        val answer = split.firstOrNull()

        return when {
            answer == null -> {
                ChunkAnalysisOutcome.Invalid
            }

            // Matching is exact except for case, so replies such as "No." or " no" fall through to
            // Invalid.
            answer.equals("no", ignoreCase = true) -> {
                ChunkAnalysisOutcome.NoUnknownIssues
            }

            answer.equals("yes", ignoreCase = true) -> {
                // A "yes" with no second line is treated as Invalid, so every flagged chunk
                // carries a reason.
                if (split.size == 2) {
                    ChunkAnalysisOutcome.HasUnknownIssue(split[1])
                } else {
                    logger.warn { "[Chunk analyzer] Invalid chunk response: $jsonString" }
                    ChunkAnalysisOutcome.Invalid
                }
            }

            else -> {
                logger.warn { "[Chunk analyzer] Invalid chunk response: $jsonString" }
                ChunkAnalysisOutcome.Invalid
            }
        }
    }

    /**
     * HasUnknownIssue is counted as incorrect and reported with its reason, NoUnknownIssues is
     * reported as clean, and Invalid is dropped from the report.
     */
    sealed interface ChunkAnalysisOutcome {
        class HasUnknownIssue(val reason: String) : ChunkAnalysisOutcome
        object NoUnknownIssues : ChunkAnalysisOutcome
        object Invalid : ChunkAnalysisOutcome
    }

    companion object {
        private val logger = KotlinLogging.logger { }

        /**
         * uploadReport adds "/report" and the name parameter to this base.
         */
        const val REPORT_UPLOAD_URL = "https://reports.example/api/chunking"
    }
}
