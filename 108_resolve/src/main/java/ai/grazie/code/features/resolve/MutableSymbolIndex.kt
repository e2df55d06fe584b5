package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlinx.coroutines.flow.Flow

/** A symbol index that follows changes: files are indexed again or dropped one by one. */
class MutableSymbolIndex<Path>(
    root: Path?,
    symbolCollectors: List<SymbolCollector<Path>>,
    selectFileSystem: FileSystemProvider.Select<Path>,
    readFileSystem: FileSystemProvider.Read<Path>,
    languageProvider: LanguageProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
) : SymbolIndex<Path>(root, symbolCollectors, selectFileSystem, readFileSystem, languageProvider, workspaceProvider) {
    /** An index of the files given to [build] or [update]. */
    constructor(
        symbolCollectors: List<SymbolCollector<Path>>,
        selectFileSystem: FileSystemProvider.Select<Path>,
        readFileSystem: FileSystemProvider.Read<Path>,
        languageProvider: LanguageProvider<Path>,
        workspaceProvider: WorkspaceProvider<Path>,
    ) : this(null, symbolCollectors, selectFileSystem, readFileSystem, languageProvider, workspaceProvider)

    /** Indexes [files]. */
    suspend fun build(files: Flow<Path & Any>) {
        files.collect { update(it) }
    }

    /** Indexes [path] anew, after it changed. */
    suspend fun update(path: Path & Any) {
        index(path)
    }

    /** Drops the symbols of [path], after it was deleted. */
    fun delete(path: Path & Any) {
        remove(path)
    }
}
