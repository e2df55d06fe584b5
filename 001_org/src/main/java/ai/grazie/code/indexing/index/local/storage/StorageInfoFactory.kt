/*
 * Builds the storage_info message that configures the local vector store from the scope's location
 * and descriptor, turning the descriptor's precision and distance metric into the message's enums.
 * Raw distances from that store are turned back into similarity scores with the same fallback:
 * when the descriptor sets no metric, one is inferred from its precision, so the store and the
 * scoring use the same metric.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.DistanceMetric
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.code.indexing.model.inferDistanceMetric
import org.jetbrains.embark.local.server.stubs.Embeddings
import org.jetbrains.embark.local.server.stubs.storageInfo as storageInfoMessage

private const val DEFAULT_EXPANSION_ADD = 160

private const val DEFAULT_EXPANSION_SEARCH = 600

/**
 * The expansion values are fixed constants and never come from the descriptor.
 */
internal fun LocalIndexScope.storageInfo(): Embeddings.storage_info = storageInfoMessage {
    location = storageLocation
    dimensions = descriptor.dimensions
    quantization = descriptor.precision.toQuantizationEnum()
    metric = (descriptor.distanceMetric ?: inferDistanceMetric(descriptor.precision)).toMetricEnum()

    expansionAdd = DEFAULT_EXPANSION_ADD
    expansionSearch = DEFAULT_EXPANSION_SEARCH
}

fun VectorPrecision.toQuantizationEnum(): Embeddings.quantization_enum =
    when (this) {
        VectorPrecision.Single -> Embeddings.quantization_enum.QUANTIZATION_F32

        VectorPrecision.Half -> Embeddings.quantization_enum.QUANTIZATION_F16

        VectorPrecision.Int8 -> Embeddings.quantization_enum.QUANTIZATION_I8

        VectorPrecision.Bit -> Embeddings.quantization_enum.QUANTIZATION_B1
    }

fun DistanceMetric.toMetricEnum(): Embeddings.metric_enum =
    when (this) {
        DistanceMetric.Cosine -> Embeddings.metric_enum.METRIC_COS

        DistanceMetric.Hamming -> Embeddings.metric_enum.METRIC_HAMMING

        DistanceMetric.InnerProduct -> Embeddings.metric_enum.METRIC_IP

        DistanceMetric.L2Squared -> Embeddings.metric_enum.METRIC_L2SQ
    }

// Hamming distances are normalized by the vector dimensions before conversion
fun IndexDescriptor.usearchDistanceToSimilarity(distance: Float): Double {
    val metric = distanceMetric ?: inferDistanceMetric(precision)

    val distance = when (metric) {
        DistanceMetric.Hamming -> distance / dimensions

        else -> distance
    }

    return when (metric) {
        // For example, a cosine distance of 0.2 gives 0.8, and a Hamming distance of 32 over 128
        // dimensions becomes 0.25, then 0.75.
        DistanceMetric.Cosine, DistanceMetric.Hamming, DistanceMetric.InnerProduct -> 1.0 - distance
        // Squared L2 distance is only negated, so 2.5 becomes -2.5 and a higher score still means
        // a closer vector.
        DistanceMetric.L2Squared -> -distance.toDouble()
    }
}
