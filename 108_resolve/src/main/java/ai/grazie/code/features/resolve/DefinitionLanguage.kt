/*
 * Gets a definition file's language by asking the provider's languageProvider for the given path.
 */
package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.Language

suspend fun <Path : Any> FuzzyResolveProvider<Path, *>.definitionLanguage(path: Path): Language? {
    return languageProvider.language(path)
}
