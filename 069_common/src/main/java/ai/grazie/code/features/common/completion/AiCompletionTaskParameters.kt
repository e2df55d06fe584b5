/*
 * Builds token-limited parameters for one-line and multi-line code completion requests. Both
 * builders call prepareJetParameters, which spends one token budget in a fixed order: the relative
 * file path, then the text before the cursor, then the text after it, then context items from the
 * flow until the budget runs out. Two private helpers encode text with the given TextEncoder,
 * either cutting it to fit or accepting it only whole. The results are stored under the matching
 * task schema keys.
 */
package ai.grazie.code.features.common.completion

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.model.jet.Context
import ai.grazie.model.jet.ContextItem
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.library.code.CodeMultiLineCompleteTask
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList

private const val DEFAULT_TOKEN_LIMIT: Int = 8000

/**
 * An offset past the end gives the whole text and an empty suffix, and a negative offset makes
 * take throw.
 */
fun splitIntoPrefixAndSuffix(text: String, offset: Int): Pair<String, String> {
    val prefix = text.take(offset)
    val suffix = text.drop(offset)
    return prefix to suffix
}

/**
 * The file path and context are read with getOrNull, because prepareJetParameters can leave the
 * path null.
 */
fun TaskParameters.toCodeOneLineCompleteTaskJetParams(): CodeOneLineCompleteTask.Jet.Params {
    val prefix = get(CodeOneLineCompleteTask.Jet.Schema.prefix)
    val suffix = get(CodeOneLineCompleteTask.Jet.Schema.suffix)
    val filepath = getOrNull(CodeOneLineCompleteTask.Jet.Schema.filepath)
    val context = getOrNull(CodeOneLineCompleteTask.Jet.Schema.context)
    return CodeOneLineCompleteTask.Jet.Params(prefix, suffix, filepath, context)
}

suspend fun <Path> prepareOneLineCompleteJetParams(
    encoder: TextEncoder,
    prefix: String,
    suffix: String,
    path: Path,
    context: Flow<CollectedContext<Path>>,
    tokenLimit: Int = DEFAULT_TOKEN_LIMIT,
    toRelativeFilePath: suspend (Path) -> String?,
): TaskParameters {
    val (limitedPrefix, limitedSuffix, relativeFilePath, limitedContext) = prepareJetParameters(
        encoder,
        prefix,
        suffix,
        path,
        context,
        tokenLimit,
        toRelativeFilePath
    )
    return TaskParameters.build {
        add(CodeOneLineCompleteTask.Jet.Schema.prefix, limitedPrefix)
        add(CodeOneLineCompleteTask.Jet.Schema.suffix, limitedSuffix)
        add(CodeOneLineCompleteTask.Jet.Schema.filepath, relativeFilePath)
        add(CodeOneLineCompleteTask.Jet.Schema.context, limitedContext)
    }
}

/**
 * Budgets tokens exactly as the one-line builder does; only the schema keys differ.
 */
suspend fun <Path> prepareMultiLineCompleteJetParams(
    encoder: TextEncoder,
    prefix: String,
    suffix: String,
    path: Path,
    context: Flow<CollectedContext<Path>>,
    tokenLimit: Int = DEFAULT_TOKEN_LIMIT,
    toRelativeFilePath: suspend (Path) -> String?,
): TaskParameters {
    val (limitedPrefix, limitedSuffix, relativeFilePath, limitedContext) = prepareJetParameters(
        encoder,
        prefix,
        suffix,
        path,
        context,
        tokenLimit,
        toRelativeFilePath
    )
    return TaskParameters.build {
        add(CodeMultiLineCompleteTask.Jet.Schema.prefix, limitedPrefix)
        add(CodeMultiLineCompleteTask.Jet.Schema.suffix, limitedSuffix)
        add(CodeMultiLineCompleteTask.Jet.Schema.filepath, relativeFilePath)
        add(CodeMultiLineCompleteTask.Jet.Schema.context, limitedContext)
    }
}

internal suspend fun <Path> prepareJetParameters(
    encoder: TextEncoder,
    prefix: String,
    suffix: String,
    path: Path,
    context: Flow<CollectedContext<Path>>,
    tokenLimit: Int = DEFAULT_TOKEN_LIMIT,
    toRelativeFilePath: suspend (Path) -> String?,
): JetTaskParameters {
    // Each step below subtracts the tokens it actually used, so later steps get only what is left.
    var availableTokens = tokenLimit
    val relativeFilePath = toRelativeFilePath(path) ?: ""
    // The path is kept only whole: if it alone exceeds the budget, filePath stays null and the
    // budget is unchanged.
    val countedFilePath = countTokensAndTakeAsIs(encoder, listOf(relativeFilePath), availableTokens)
    var filePath: String? = null
    if (countedFilePath != null) {
        availableTokens -= countedFilePath.first
        filePath = countedFilePath.second.single()
    }

    // takeLast keeps the tokens nearest the cursor. For example, with a limit of 8000, a 10-token
    // path and a 9000-token prefix, the last 7990 prefix tokens are kept, the suffix gets zero
    // tokens and no context is read.
    val completionPrefix = countTokensAndTruncate(encoder, prefix, availableTokens, takeLast = true)
    availableTokens -= completionPrefix.first
    val completionSuffix = countTokensAndTruncate(encoder, suffix, availableTokens)
    availableTokens -= completionSuffix.first
    // takeWhile checks availableTokens before each item, after mapNotNull has charged the earlier
    // ones, so collection stops once the budget reaches zero. The kept items are then reversed, so
    // the first item collected ends up last in the Context.
    return JetTaskParameters(
        completionPrefix.second,
        completionSuffix.second,
        filePath,
        Context(context.takeWhile { availableTokens > 0 }.mapNotNull { item ->
            val filePath = toRelativeFilePath(item.path) ?: ""
            // An item's path and content are priced together and kept only whole. A skipped item
            // uses no budget, so a smaller item later in the flow can still fit.
            val contextItem = countTokensAndTakeAsIs(encoder, listOf(filePath, item.content), availableTokens)
            if (contextItem != null) {
                availableTokens -= contextItem.first
                // The type string is origin followed directly by the type name, with no separator.
                ContextItem(
                    item.origin + item.type.name,
                    contextItem.second[0],
                    contextItem.second[1],
                )
            } else {
                null
            }
        }.toList().asReversed().toTypedArray())
    )
}

/**
 * Returns the number of tokens kept rather than the input's count, so callers subtract only what
 * was used.
 */
private fun countTokensAndTruncate(encoder: TextEncoder, text: String, availableTokens: Int, takeLast: Boolean = false): Pair<Int, String> {
    val tokens = encoder
        .encodeAsTokens(text)
        .toList()
        .let { if (takeLast) it.takeLast(availableTokens) else it.take(availableTokens) }
    return tokens.size to encoder.decodeFromTokens(tokens)
}

/**
 * Returns the token count and the decoded texts, or null when the texts don't fit into [availableTokens].
 */
private fun countTokensAndTakeAsIs(encoder: TextEncoder, texts: List<String>, availableTokens: Int): Pair<Int, List<String>>? {
    val tokens = encoder.encodeAsTokens(texts)
    val tokensCount = tokens.sumOf { it.size }
    return when {
        // A total exactly equal to availableTokens still fits.
        tokensCount > availableTokens -> {
            null
        }

        else -> {
            tokensCount to tokens.map { encoder.decodeFromTokens(it) }
        }
    }
}
