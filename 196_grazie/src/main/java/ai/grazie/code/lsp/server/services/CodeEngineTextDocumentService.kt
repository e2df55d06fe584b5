/*
 * Serves LSP text-document requests. Symbol and completion requests go to the LanguageService
 * registered for the file's detected language. Open, change and close notifications keep
 * LSPDocumentProvider's in-memory text current, so later queries see unsaved edits. Definition
 * lookups resolve against a per-workspace-folder symbol index, which buildSymbolIndex must create
 * first. Request methods run inside withFailedFutureErrorHandling and block on suspend calls with
 * runBlocking, so each request holds its calling thread until it finishes.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.TextDocumentHandler
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.parseIntoAst
import ai.grazie.code.lsp.server.features.textByPath
import ai.grazie.code.lsp.server.features.withFailedFutureErrorHandling

import fleet.com.jetbrains.lang.syntax.leafByOffset

import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.TextDocumentService

class CodeEngineTextDocumentService: TextDocumentService, TextDocumentHandler {

    /**
     * One service per language; a later addLanguageService call for the same language replaces the
     * earlier service.
     */
    private val languageServices = mutableMapOf<Language, LanguageService>()

    /**
     * Keyed by WorkspaceFolder, so a lookup only hits when the folder it is given equals the one
     * used at build time.
     */
    internal var symbolIndex = mutableMapOf<WorkspaceFolder, MutableSymbolIndex<Path>>()

    fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    /**
     * getLanguage throws for unsupported files, and a supported language with no registered
     * service throws IllegalStateException; both are raised inside the error-handling wrapper.
     */
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
        return withFailedFutureErrorHandling {
            val language = getLanguage(params.textDocument.uri)
            val service = languageServices[language] ?: throw IllegalStateException("No service for language: $language")
            service.documentSymbolHandler.documentSymbol(params)
        }
    }

    /**
     * Dispatched the same way as documentSymbol: detect the language, find its service, then
     * delegate.
     */
    override fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>> {
        return withFailedFutureErrorHandling {
            val language = getLanguage(params.textDocument.uri)
            val service = languageServices[language] ?: throw IllegalStateException("No service for language: $language")
            service.completionHandler.completion(params)
        }
    }

    @JsonNotification
    override fun didOpen(params: DidOpenTextDocumentParams) {
        // File(URI) accepts only absolute file-scheme URIs and throws IllegalArgumentException for
        // any other URI.
        val file = resolveAsURItoPath(params.textDocument.uri)
        val text = params.textDocument.text
        LSPDocumentProvider.openDocument(file, text)
    }

    @JsonNotification
    override fun didChange(params: DidChangeTextDocumentParams) {
        val file = resolveAsURItoPath(params.textDocument.uri)

        // Ranged changes edit part of the document, the others replace the whole text
        for (change in params.contentChanges) {
            // Changes are applied one at a time in the order the client sent them. Under LSP, each
            // ranged change's positions refer to the text left by the previous change, so
            // reordering them would corrupt the document.
            runBlocking {
                if (change.range != null) {
                    // LSP line and character values are copied as they are into DocumentProvider
                    // positions, with no unit conversion.
                    val range = DocumentProvider.DocumentRange(
                        DocumentProvider.Position(change.range.start.line, change.range.start.character),
                        DocumentProvider.Position(change.range.end.line, change.range.end.character)
                    )
                    LSPDocumentProvider.Edit.setText(file, change.text, range)
                } else {
                    LSPDocumentProvider.Edit.setText(file, change.text)
                }
            }
        }
    }

    @JsonNotification
    override fun didClose(params: DidCloseTextDocumentParams) {
        val file = resolveAsURItoPath(params.textDocument.uri)
        LSPDocumentProvider.closeDocument(file)
    }

    @JsonNotification
    override fun didSave(params: DidSaveTextDocumentParams) {
        // Nothing to do on save
        return
    }

    /**
     * A null result from language detection becomes Language.unknown, which is then rejected
     * unless supportedLanguages contains it.
     */
    private fun getLanguage(uri: String): Language {
        val file = resolveAsURItoPath(uri)
        val language = runBlocking {
            JVMLanguageProvider.language(file)
        } ?: Language.unknown
        if (!LanguageService.supportedLanguages.contains(language)) {
            throw IllegalArgumentException("Unsupported file type: ${file.fileName}")
        }
        return language
    }

    companion object {
        /**
         * These conversions copy the line and the column/character value directly between the LSP
         * and DocumentProvider position types.
         */
        fun DocumentProvider.Position.toLspPosition(): Position {
            return Position(line, column)
        }

        fun Position.toDocumentPosition(): DocumentProvider.Position {
            return DocumentProvider.Position(line, character)
        }

        fun String.resolveAsURItoFile(): File {
            return File(URI(this))
        }

        fun resolveAsURItoPath(uri: String): Path = uri.resolveAsURItoFile().toPath()
    }

    /**
     * Builds synchronously, blocking the caller until indexing finishes. The workspace provider is
     * rooted only at this folder, and a rebuild replaces any previous index for the folder.
     */
    fun buildSymbolIndex(workspaceFolder: WorkspaceFolder) {
        val root = resolveAsURItoPath(workspaceFolder.uri)
        symbolIndex[workspaceFolder] =
            MutableSymbolIndex<Path>(
                root,
                LanguageService.supportSymbolCollectors,
                JVMFileSystemProvider.Select,
                JVMFileSystemProvider.Read,
                JVMLanguageProvider,
                JVMWorkspaceProvider(setOf(root)),
            ).also { runBlocking { it.build() } }
    }

    override fun definition(params: DefinitionParams): CompletableFuture<Either<List<Location>, List<LocationLink>>> {
        return withFailedFutureErrorHandling {
            runBlocking {
                // The document URI is mapped to its workspace folder through an extension defined
                // on CodeEngineWorkspaceService, and that folder is the key for the index lookup.
                val index = symbolIndex[with(CodeEngineWorkspaceService) { params.textDocument.uri.resolveWorkspaceFolder() }]

                if (index == null) {
                    // No index for this workspace folder: answer with the start of the document itself
                    return@runBlocking CompletableFuture.completedFuture(Either.forLeft(mutableListOf(Location(params.textDocument.uri, Range(Position(0, 0), Position(1, 0))))))
                }

                // A new resolve provider is built for every request, combining the folder's index
                // with in-memory documents from LSPDocumentProvider.
                val resolveProvider = DummyResolveProvider(
                    index,
                    LanguageService.supportedLocalResolveProviders,
                    JVMLanguageProvider,
                    LSPDocumentProvider,
                    LanguageService.supportedLanguages
                )

                val file = resolveAsURItoPath(params.textDocument.uri)
                // Reads the in-memory text, so the caret offset matches what the client currently
                // shows rather than the file on disk.
                val fileActualContents = runBlocking {
                    LSPDocumentProvider.charsByPath(file)
                }

                val resolved = resolveProvider.resolve(
                    file,
                    Documents.toOffset(
                        params.position.toDocumentPosition(),
                        fileActualContents
                    ),
                )

                // Start and end are the same position, so each location is an empty range at the
                // resolved offset. Offsets in other files come from the index, which reads them
                // from disk.
                val locations = resolved.map { (path, offset) ->
                    val targetContents = if (path == file) fileActualContents else path.toFile().readText()
                    // toUri yields an absolute file URI string, which may not match the client's
                    // original URI spelling character for character.
                    Location(path.toUri().toString(), Range(
                        Documents.toPosition(offset, targetContents).toLspPosition(),
                        Documents.toPosition(offset, targetContents).toLspPosition()
                    ))
                }.toList()

                // The result always uses the left (plain Location list) form and never
                // LocationLink.
                CompletableFuture.completedFuture(Either.forLeft(locations))
            }
        }
    }

    /**
     * Custom protocol method: indicates if completion can be offered at a position in a file
     */
    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> {
        // Answers true when the caret is not inside a word and sits next to whitespace or at a
        // syntax-tree leaf boundary.
        return withFailedFutureErrorHandling {
            val trueFuture = CompletableFuture.completedFuture(true)
            val falseFuture = CompletableFuture.completedFuture(false)

            val file = resolveAsURItoPath(params.textDocument.uri)
            val language: Language = getLanguage(params.textDocument.uri)

            val fileActualContents = runBlocking {
                LSPDocumentProvider.textByPath(file)
            }
            val caretOffset = Documents.toOffset(
                    params.position.toDocumentPosition(),
                    fileActualContents
            )

            // A caret at or beyond the end of the text counts as completable. For example, text
            // "ab" with the caret at offset 2 returns true.
            val caretCharacter = fileActualContents.getOrNull(caretOffset) ?: return@withFailedFutureErrorHandling trueFuture
            // Offset 0 has no previous character and returns false. Empty text never reaches this
            // line, because the check above already returned true.
            val previousCharacter = fileActualContents.getOrNull(caretOffset - 1) ?: return@withFailedFutureErrorHandling falseFuture

            // Examples: in "foo bar" with the caret at offset 3, the caret is on a space, so the
            // result is true. In "foo.bar" with the caret at offset 4, it is on 'b', so the result
            // is false. In "f(x)" with the caret at offset 3, it is on ')' after 'x', so isEdge
            // decides.
            val isCompletable =
                !caretCharacter.isLetterOrDigit() && caretCharacter != '_' && (previousCharacter.isWhitespace() || caretCharacter.isWhitespace() || isEdge(fileActualContents, caretOffset, language))
            if (isCompletable) {
                trueFuture
            } else {
                falseFuture
            }
        }
    }

    /**
     * Parses the whole text on every call and reports whether the caret and the character before
     * it fall in different leaves.
     */
    private fun isEdge(fileActualContents: String, caretOffset: Int, language: Language): Boolean {
        if (PARSEABLE_LANGUAGES.contains(language)) {
            val ast = parseIntoAst(fileActualContents, language)
            // At caretOffset 1, prev stays null, so the result is true whenever the current leaf
            // is non-null.
            val prev = if (caretOffset - 1 > 0) ast.leafByOffset(caretOffset - 1) else null
            val current = ast.leafByOffset(caretOffset)
            return prev != current
        } else {
            // Languages that cannot be parsed never count as an edge, so only the whitespace rules
            // can make them completable.
            return false;
        }
    }
}
