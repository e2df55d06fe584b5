package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

/** Creates a LanguageProvider based on an existing EmbLanguageProvider, mapping languages by name. */
internal class LanguageProviderImpl(
    val embLanguageProvider: EmbLanguageProvider<Path>
) : LanguageProvider<Path> {
    override suspend fun language(path: Path): Language {
        // Mapping is by name alone; a name Language does not recognize becomes its unknown value.
        return Language.findByNameOrUnknown(embLanguageProvider.language(path).name)
    }
}
