/*
 * Pairs a file's Git blob hash with its size, as a value whose equality, hash code and text follow
 * the hash bytes' contents.
 */
package ai.grazie.code.indexing.types.vcs

import java.util.Arrays

/** Git object identity and size of a file. */
data class GitBlobInfo(val hash: ByteArray, val size: Long) {
    /**
     * Arrays.equals compares the bytes one by one, so two separately read blobs with the same hash
     * and size count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is GitBlobInfo && Arrays.equals(hash, other.hash) && size == other.size

    /**
     * Hashes the array contents, not its reference, so instances that equals treats as equal get
     * the same hash code.
     */
    override fun hashCode(): Int = 31 * Arrays.hashCode(hash) + size.hashCode()

    override fun toString(): String = "GitBlobInfo(hash=${Arrays.toString(hash)}, size=$size)"
}
