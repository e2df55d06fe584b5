package ai.grazie.code.features.resolve

/**
 * May return null; the value comes straight from languageProvider for this path.
 */
suspend fun FuzzyResolveProvider.definitionLanguage(path: Path): Language? {
    return languageProvider.language(path)
}
