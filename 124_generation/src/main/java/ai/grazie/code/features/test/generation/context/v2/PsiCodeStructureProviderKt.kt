/*
 * Narrows an extracted code structure to the code block trees whose identifier text matches a
 * given string, keeping everything else.
 */
@file:JvmName("PsiCodeStructureProviderKt")

package ai.grazie.code.features.test.generation.context.v2

import ai.grazie.code.features.test.generation.provider.v2.CodeStructureProvider

suspend fun <Path> CodeStructureProvider<Path>.extract(
    path: Path,
    codeBlockIdentifier: String
): CodeStructure {
    val context = extract(path)
    // Blocks with no identifier never match and are dropped.
    val desiredCodeBlockTrees = context.codeBlockTrees.filter {
        it.block.identifier?.text == codeBlockIdentifier
    }
    return context.copy(codeBlockTrees = desiredCodeBlockTrees)
}
