/*
 * Rebuilds an edited list by replaying the operations in order against an original list, with one
 * cursor into the original that only KEEP and DELETE advance.
 */
package ai.grazie.code.features.diff

import ai.grazie.code.features.diff.DiffOperation.Type.DELETE
import ai.grazie.code.features.diff.DiffOperation.Type.INSERT
import ai.grazie.code.features.diff.DiffOperation.Type.KEEP
import kotlinx.serialization.Serializable

@Serializable
public class Diff<T>(public val operations: List<DiffOperation<T>>) {
    public constructor(vararg operations: DiffOperation<T>) : this(operations.toList())

    public fun apply(original: List<T>): List<T> {
        val result = mutableListOf<T>()
        var originalIndex = 0
        for (operation in operations) {
            when (operation.type) {
                KEEP -> {
                    // KEEP copies the original element and ignores operation.value; for example,
                    // [a,b] with KEEP, DELETE, INSERT c gives [a,c].
                    result.add(original[originalIndex])
                    originalIndex++
                }

                DELETE -> originalIndex++
                INSERT -> result.add(operation.value)
            }
        }
        return result
    }
}
