package ai.grazie.code.features.resolve

import ai.grazie.code.insight.model.SourcePosition

/**
 * Root may be null and is passed unchanged to fileSysProviderSelect.relativize.
 */
suspend fun <Path : Any> FuzzyResolveProvider<Path, *>.definitionPath(root: Path?, sourcePosition: SourcePosition<Path>): String {
    return fileSysProviderSelect.relativize(root, sourcePosition.path)
}
