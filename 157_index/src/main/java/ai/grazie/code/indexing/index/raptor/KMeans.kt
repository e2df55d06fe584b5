/*
 * Groups embedded nodes into at most k clusters with k-means. The centroids start as k randomly
 * chosen node vectors. Each pass assigns every node to its most similar centroid and then
 * recomputes each centroid as its cluster's mean. The loop stops early once the centroids stop
 * changing, or otherwise after maxIterations passes.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.emb.TextEmbedding

internal class KMeans(private val k: Int, private val maxIterations: Int = 100) {
  fun fit(embeddings: List<RaptorNode>): List<List<RaptorNode>> {
    // Every node must already hold a vector because vectorUnsafe is read everywhere below;
    // otherwise require throws IllegalArgumentException.
    require(embeddings.all { it.isEmbedded })
    val centroids = initializeCentroids(embeddings)
    repeat(maxIterations) {
      val clusters = assignClusters(embeddings, centroids)
      val newCentroids = calculateNewCentroids(clusters)

      @Suppress("ReplaceCallWithUnaryPlusMinus")
      if (newCentroids == centroids) {
        return clusters
      }

      centroids.clear()
      centroids.addAll(newCentroids)
    }

    return assignClusters(embeddings, centroids)
  }

  private fun initializeCentroids(embeddings: List<RaptorNode>): MutableList<TextEmbedding> {
    // With fewer than k nodes, take returns all of them, so there are fewer centroids and clusters
    // than k.
    return embeddings.shuffled().take(k).map { it.vectorUnsafe }.toMutableList()
  }

  private fun assignClusters(
    embeddings: List<RaptorNode>,
    centroids: List<TextEmbedding>,
  ): List<List<RaptorNode>> {
    // A centroid that wins no node gets no group, because groupBy only creates keys it actually
    // produces. The number of centroids can therefore shrink from one pass to the next.
    return embeddings.groupBy { embedding ->
      centroids.maxByOrNull { centroid -> centroid.similarity(embedding.vectorUnsafe) }!!
    }.values.toList()
  }

  private fun calculateNewCentroids(clusters: List<List<RaptorNode>>): List<TextEmbedding> {
    return clusters.map { cluster ->
      meanVector(cluster.map { it.vectorUnsafe })
    }
  }
}
