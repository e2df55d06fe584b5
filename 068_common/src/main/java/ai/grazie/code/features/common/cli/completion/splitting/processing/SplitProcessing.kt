package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk
import kotlin.random.Random

/** A way of changing existing splits, offered by its [id]. */
data class SplitProcessingStrategy(val id: String, val description: String)

/** Changes one split. */
interface SplitProcessor {
    fun process(split: Split): Split
}

/** The split files under [inputDirectory], in a fixed order. */
fun selectSplitFiles(inputDirectory: Path): List<Path> =
    inputDirectory.walk().filter { it.isRegularFile() }.sorted().toList()

/** The [splits], of which a [fraction], chosen at random by the [seed], are changed by the [processor]. */
fun processSplits(
    splits: Sequence<Split>,
    strategy: SplitProcessingStrategy,
    processor: SplitProcessor,
    fraction: Double,
    seed: Int,
): Sequence<Split> {
    val random = Random(seed)
    return splits.map { split -> if (random.nextDouble() < fraction) processor.process(split) else split }
}
