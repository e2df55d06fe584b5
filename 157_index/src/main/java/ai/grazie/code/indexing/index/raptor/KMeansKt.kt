/*
 * Offers the entry point that clusters nodes with k-means, using ten clusters by default. It also
 * offers the per-dimension averaging that k-means uses to move its centroids, which is written out
 * separately for double and half-float embeddings.
 */
@file:JvmName("KMeansKt")

package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.types.BitTextEmbedding
import ai.grazie.code.indexing.types.HalfFloat
import ai.grazie.code.indexing.types.HalfFloatTextEmbedding
import ai.grazie.code.indexing.types.Int8TextEmbeddings
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.emb.TextEmbedding

fun clusterEmbeddings(embeddings: List<RaptorNode>, numClusters: Int = 10): List<List<RaptorNode>> {
  return KMeans(numClusters).fit(embeddings)
}

internal fun <T: TextEmbedding> meanVector(points: List<T>): TextEmbedding {
  // The first point's runtime type picks the branch, and every other point is cast to that same
  // type. A list that mixes embedding kinds therefore fails with ClassCastException.
  return when (val first = points.firstOrNull()) {
    is DoubleTextEmbedding -> {
      val numPoints = points.size
      val vectorLength = first.values.size

      val meanVector = DoubleArray(vectorLength)

      for (i in 0 until vectorLength) {
        var dimensionSum = 0.0
        for (point in points) {
          @Suppress("UNCHECKED_CAST")
          point as DoubleTextEmbedding
          dimensionSum += point.values[i]
        }
        // Each dimension is the plain average over all points; for example, (1, 3) and (3, 5) give
        // (2, 4).
        meanVector[i] = dimensionSum / numPoints
      }

      DoubleTextEmbedding(meanVector, true)
    }
    is HalfFloatTextEmbedding -> {
      val numPoints = points.size
      val vectorLength = first.values.size

      val meanVector = Array(vectorLength) { i ->
        var dimensionSum = 0.0
        for (point in points) {
          @Suppress("UNCHECKED_CAST")
          point as HalfFloatTextEmbedding
          dimensionSum += point.values[i].float()
        }
        HalfFloat.fromFloat(dimensionSum.toFloat() / numPoints)
      }

      HalfFloatTextEmbedding(meanVector, true)
    }
    is BitTextEmbedding -> TODO("BitTextEmbedding")
    is Int8TextEmbeddings -> TODO("Int8TextEmbeddings")
    else -> TODO("implement meanVector for $first")
  }
}
