/*
 * Drops every entry whose key equals the excluded package and passes all other entries downstream
 * unchanged.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.FlowCollector

class ImportedFilesFilterCollector(
    private val downstream: FlowCollector<Map.Entry<String, List<String>>>,
    private val excludingPackage: String
) : FlowCollector<Map.Entry<String, List<String>>> {
    override suspend fun emit(value: Map.Entry<String, List<String>>) {
        val packagePath = value.key
        // The match is exact string equality, so keys that only share a prefix still pass.
        if (packagePath == excludingPackage) {
            return
        }
        downstream.emit(value)
    }
}
