package ai.grazie.code.features.python.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.python.completion.splitting.PythonDropSuffixSplitProcessor

/** The ways Python splits can be processed. */
fun pythonSplitProcessingStrategies(): Map<SplitProcessingStrategy, SplitProcessor> = mapOf(
    SplitProcessingStrategy("drop-suffix", "Replace the suffix by nothing or a newline, dropping the imports only the suffix used")
        to PythonDropSuffixSplitProcessor(),
)
