package ai.grazie.code.indexing.index.cluster.diff

/** How a cluster of the new snapshot relates to the clusters of the snapshot it is compared with. */
enum class ClusterDiffInfo {
    /** Not in the old snapshot, or its contents changed: its files are indexed. */
    CHANGED,

    /** Same contents as in the old snapshot: the old cluster is reused. */
    UNCHANGED,
}
