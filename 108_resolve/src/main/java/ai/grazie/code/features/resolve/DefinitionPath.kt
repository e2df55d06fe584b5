package ai.grazie.code.features.resolve

import ai.grazie.code.insight.model.SourcePosition

/**
 * The path of the definition relative to root, or null when fileSysProviderSelect.relativize finds it outside root.
 */
suspend fun <Path : Any> FuzzyResolveProvider<Path, *>.definitionPath(root: Path, sourcePosition: SourcePosition<Path>): String? {
    return fileSysProviderSelect.relativize(root, sourcePosition.path)
}
