/*
 * Builds the settings for one RAPTOR indexing run from the injected clients, the index descriptor
 * and the project directory. It wires a parser over the entity providers, an LLM executor that may
 * be wrapped with remote caching, and an embedding provider. The same object also decides which
 * directories and files the project walk skips, and it creates a disk dumper for summaries on
 * demand.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.index.llm.RemoteCacheLLMExecutor
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.client.RaptorMetadataApi
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.EmbeddingProvider
import ai.grazie.code.indexing.provider.EmbeddingProviderFactory
import ai.grazie.code.indexing.provider.LLMExecutor
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.relativeTo

class RaptorExecutionConfigImpl(
    override val apiClient: RaptorMetadataApi,
    override val apiGatewayClient: SuspendableAPIGatewayClient,
    override val indexDescriptor: IndexDescriptor,
    override val snapshot: Snapshot,
    override val projectDir: Path,
    override val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    override val fileReadProvider: EmbFileSystemProvider<Path>,
    entityProviders: List<IndexableEntityProvider<*, Path>>,
    clientLlmExecutor: LLMExecutor,
    grazieProvidersFactory: EmbeddingProviderFactory,
    cachingEnabled: Boolean = true,
    fileDumperEnabled: Boolean = false,
) : RaptorExecutionConfig {
    override val parser: RaptorFileParser = RaptorFileParser(entityProviders)

    /**
     * With caching on, the client executor is wrapped and the chat model id from the descriptor is
     * passed as the tool name; otherwise the client executor is used as is.
     */
    override val llmExecutor: LLMExecutor = when (cachingEnabled) {
        true -> RemoteCacheLLMExecutor(
            base = clientLlmExecutor,
            toolName = RaptorDescriptorUtils.getChatModelId(indexDescriptor)
        )

        else -> clientLlmExecutor
    }

    override val llmEmbeddingProvider: EmbeddingProvider = grazieProvidersFactory.createEmbeddingProvider()

    /**
     * Lazy, so the benchmark check and the dump directory creation in the dumper's constructor
     * happen only on first access. If dumping is enabled outside a Benchmark environment, require
     * throws IllegalArgumentException there.
     */
    override val fileDumper: RaptorFileDumper by lazy {
        require(
            fileDumperEnabled.not() || indexDescriptor.env is IndexEnvironment.Benchmark,
            { "Dumping file summarization to disk is not allowed in non-benchmark scenarios" }
        )

        RaptorFileDumper(
            enabled = fileDumperEnabled,
            root = projectDir,
            dumpDir = projectDir
                .resolve(".emb_storage")
                .resolve("raptor_dump_${indexDescriptor.scope.name}"),
        )
    }

    /**
     * Matched as string prefixes of the path relative to the project root, so "buildSrc" and
     * "gradle/wrapper" are skipped too, while a nested "src/build" is kept.
     */
    private val ignoreDirectoryPattern = setOf(
        ".git",
        ".idea",
        ".fleet",
        ".run",
        ".space",
        ".emb_storage",
        "build",
        "gradle",
        "node_modules",
    )

    private val ignoreContentFileExtensions = setOf(
        ".properties",
        ".json",
        ".xml",
        ".toml",
    )

    private val ignoreFiles = setOf("CODEOWNERS")

    /**
     * Returns true when the directory should be walked. The project root itself gives an empty
     * relative path, which matches no prefix.
     */
    override fun filterDirectory(directory: Path, projectDir: Path): Boolean {
        val relativePath = directory.relativeTo(projectDir).toString()

        return ignoreDirectoryPattern.any { relativePath.startsWith(it) }.not()
    }

    /**
     * Returns true when the file should be indexed. "config.json" fails the extension check, and a
     * file named exactly CODEOWNERS fails the name check.
     */
    override fun filterFile(file: Path): Boolean {
        val shouldIgnore = ignoreContentFileExtensions.any { file.name.endsWith(it) }
        return shouldIgnore.not() && ignoreFiles.contains(file.name).not()
    }
}
