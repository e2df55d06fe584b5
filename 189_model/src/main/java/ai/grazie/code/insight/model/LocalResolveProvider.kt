package ai.grazie.code.insight.model

/**
 * Resolves the identifier at an offset of a file to its declarations in the same file, following the scopes
 * that enclose the offset.
 */
interface LocalResolveProvider<Path> : ResolveProvider<Path, Int>
