package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

@Serializable
enum class VectorPrecision { Single, Half, Int8, Bit }

@Serializable
enum class DistanceMetric { Cosine, Hamming, InnerProduct, L2Squared }

/** Bit vectors are compared by Hamming distance, the others by cosine. */
fun inferDistanceMetric(precision: VectorPrecision): DistanceMetric =
    if (precision == VectorPrecision.Bit) DistanceMetric.Hamming else DistanceMetric.Cosine
