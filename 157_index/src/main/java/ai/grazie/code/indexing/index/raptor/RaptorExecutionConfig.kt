package ai.grazie.code.indexing.index.raptor

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.RaptorMetadataApi
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.EmbeddingProvider
import ai.grazie.code.indexing.provider.LLMExecutor
import java.nio.file.Path

/**
 * Bundles the clients, providers and settings needed to build a Raptor index for one project
 * snapshot.
 */
interface RaptorExecutionConfig {
  val apiClient: RaptorMetadataApi
  val apiGatewayClient: SuspendableAPIGatewayClient
  val indexDescriptor: IndexDescriptor
  val snapshot: Snapshot
  val projectDir: Path
  val embWorkspaceProvider: EmbWorkspaceProvider<Path>
  val fileReadProvider: EmbFileSystemProvider<Path>
  val llmExecutor: LLMExecutor
  val llmEmbeddingProvider: EmbeddingProvider
  val parser: RaptorFileParser
  val fileDumper: RaptorFileDumper

  /**
   * Defaults to 50,000 tokens unless an implementation overrides it.
   */
  val summarizationLimitInTokens: Int get() = 50_000

  /**
   * @return true if the contents of the directory should be considered as part of Raptor index
   */
  fun filterDirectory(directory: Path, projectDir: Path): Boolean

  /**
   * @return true if the file should be considered as part of Raptor index
   */
  fun filterFile(file: Path): Boolean

  /**
   * Leaves default to CODE_CHUNKS unless an implementation overrides this.
   */
  val leafNodeRepresentation: LeafNodeRepresentation get() = LeafNodeRepresentation.CODE_CHUNKS
  enum class LeafNodeRepresentation {
    SYMBOL_LIST,

    SYMBOL_MAP,

    CODE_CHUNKS,
    ;
  }
}
