/*
 * A serializable identity of an index. name joins the scope value, model, dimensions, precision,
 * environment and version, and is also what toString returns. clusterType, distance metric,
 * document template and prompt style are not part of name, so descriptors that differ only in
 * those share a name.
 */
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.cluster.ClusterType
import kotlinx.serialization.Serializable

/**
 * Identifies an index: what it holds, the embedding model and vector layout, the environment and the
 * versions of its parts.
 */
@Serializable
data class IndexDescriptor(
    val indexScope: IndexScope,
    val embeddingModel: String,
    val vectorDimensions: Int,
    val vectorPrecision: VectorPrecision,
    val indexEnvironment: IndexEnvironment = IndexEnvironment.Stable,
    val indexVersions: Versions = Versions.LATEST,
    val clusterType: ClusterType = ClusterType.DirLevelBased,
    val vectorDistanceMetric: DistanceMetric? = null,
    val embeddingDocumentTemplate: String? = null,
    val embeddingPromptStyle: EmbeddingPromptStyle = EmbeddingPromptStyle.DEFAULT,
) {
    @Serializable
    data class Versions(val chunking: Int, val embedding: Int) {
        companion object {
            /**
             * Chunking 1 and embedding 1, so version is "c1e1".
             */
            val LATEST = Versions(chunking = 1, embedding = 1)
        }
    }

    /**
     * Short read-only aliases of the constructor fields.
     */
    val scope: IndexScope get() = indexScope
    val embedModelId: String get() = embeddingModel
    val dimensions: Int get() = vectorDimensions
    val precision: VectorPrecision get() = vectorPrecision
    val distanceMetric: DistanceMetric? get() = vectorDistanceMetric
    val env: IndexEnvironment get() = indexEnvironment
    /**
     * For example, chunking 2 and embedding 3 give "c2e3".
     */
    val version: String get() = "c${indexVersions.chunking}e${indexVersions.embedding}"
    /**
     * Fields joined by '-', with precision shown by its enum name.
     */
    val name: String get() = "${scope.value}-$embeddingModel-$dimensions-$precision-$env-$version"

    override fun toString(): String = name
}

/** The layout of the embedded text, when the descriptor sets one. */
val IndexDescriptor.documentTemplate: String? get() = embeddingDocumentTemplate

/**
 * The prompt style; DEFAULT unless the descriptor sets one.
 */
val IndexDescriptor.promptStyle: EmbeddingPromptStyle get() = embeddingPromptStyle
