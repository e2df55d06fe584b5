package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.utils.cache.SuspendableCache
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Fills the package cache of the Kotlin strategies from a prebuilt package index. */
object KotlinPackageIndexBuilder {
    /** Puts the package directories of the index at [indexPath] into [cache]; without an index the cache stays as it is. */
    fun populate(cache: SuspendableCache<String, List<Path>>, root: Path, indexPath: Path?) {
        indexPath ?: return
        runBlocking { JVMPackageIndexBuilder.read(indexPath, root).forEach { (name, directories) -> cache.put(name, directories) } }
    }
}
