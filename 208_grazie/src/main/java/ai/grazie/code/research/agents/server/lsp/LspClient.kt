/*
 * Drives a language server child process over LSP through lsp4j and turns its answers into this
 * program's own types. init starts the process from serverCommand, connects a JSON-RPC launcher to
 * its stdin and stdout, and sends initialize followed by initialized; shutdown tears the same
 * pieces down. Each query runs through executeServerOperation, which sends didOpen with the file's
 * current disk text before the request, then blocks on the returned future. Results come back as
 * project-relative Location values, SignatureInfo, FileEdit or CodeActionDescription, and edits
 * are written to disk bottom-up through JVMDocumentProvider.Edit.setText so earlier positions stay
 * valid. Failures in the public operations are rethrown as IllegalStateException carrying only the
 * original class name and message.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import ai.grazie.code.research.agents.server.FileSystemApi
import io.ktor.util.normalizeAndRelativize
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.concurrent.thread
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService

fun modifyFileContentForRange(textEdit: TextEdit, file: File): DocumentRange {
    val oldContent = file.readText()
    val content = oldContent.lines().toMutableList()

    // Pad the first and last lines so the edit range lies within them
    val firstLineIndex = textEdit.range.start.line
    while (content[firstLineIndex].length <= textEdit.range.start.character) {
        content[firstLineIndex] = content[firstLineIndex] + " "
    }

    val lastLineIndex = textEdit.range.end.line
    // The end line is padded separately because a multi-line edit can end on a different, shorter
    // line than the one it starts on.
    while (content[lastLineIndex].length <= textEdit.range.end.character) {
        content[lastLineIndex] = content[lastLineIndex] + " "
    }

    val joinedContent = content.joinToString("\n")
    // Skipping the write when nothing was padded leaves the file untouched for edits that already
    // fall inside existing lines.
    if (oldContent != joinedContent) {
        file.writeText(joinedContent)
    }
    return textEdit.range.toTextRange()
}

/**
 * Copies the LSP range's line and character numbers as they are, so the DocumentRange receives
 * LSP's zero-based numbering unshifted.
 */
private fun Range.toTextRange(): DocumentRange = DocumentRange(
    DocumentProvider.Position(
        line = this.start.line,
        column = this.start.character
    ),
    DocumentProvider.Position(
        line = this.end.line,
        column = this.end.character
    )
)

/**
 * A client for interacting with an LSP (Language Server Protocol) server.
 *
 * @property serverCommand The command to start the LSP server, represented as a list of strings.
 * @property languageId The language identifier that the server handles.
 */
class LspClient(private val serverCommand: List<String>, private val languageId: String) {

    // Receives the messages the server sends to this client; executeCommandForExtract reads its
    // collected errorMessages after running a command.
    private val customClient = CustomLanguageClient()
    // The running server process; shutdown destroys it and waits for it to exit.
    private var serverProcess: Process? = null
    // Set by init and null until then; executeServerOperation refuses to run while it is null.
    private var server: LanguageServer? = null
    // Runs the launcher's message handling; shutdown stops it.
    private var executorService: ExecutorService? = null
    private var launcher: Launcher<LanguageServer>? = null
    private var launcherFuture: Future<Void?>? = null
    // Completed with null once the server has answered initialize and has been sent initialized.
    private var initialized: CompletableFuture<Void> = CompletableFuture()

    /**
     * Initializes the LSP client and starts the language server.
     *
     * @param projectRootDir The root directory of the project.
     * @param renameCapabilities The capabilities for renaming symbols.
     * @param initParams Initialization parameters for the language server.
     */
    fun init(
        projectRootDir: Path,
        renameCapabilities: RenameCapabilities = RenameCapabilities(),
        initParams: InitializeParams = InitializeParams()
    ) {
        // Start the LSP server process
        val process = ProcessBuilder(serverCommand).start()

        // Start a thread to print the stderr output of the server
        thread {
            // Draining stderr on its own thread keeps the server from stalling when its error pipe
            // fills up.
            stderrThread(process)
        }
        serverProcess = process

        // Create an executor service for handling asynchronous tasks
        executorService = Executors.newCachedThreadPool()

        // Initialize the launcher to communicate with the server
        launcher = Launcher.createIoLauncher(
            customClient,
            LanguageServer::class.java,
            serverProcess?.inputStream,
            serverProcess?.outputStream,
            executorService,
            { it }
        )

        // Get the remote proxy for the server and start listening for messages
        server = launcher?.remoteProxy
        // startListening begins reading responses and notifications from the server's stdout on
        // the executor; the answer to the initialize request below is only read once this has
        // started.
        launcherFuture = launcher?.startListening()

        // Create initialization parameters and send the initialize request
        val initializationParams = createInitializeParams(projectRootDir, renameCapabilities, initParams)
        // init returns without waiting for this answer; the initialized notification and the
        // completion of initialized happen later on a launcher thread, so a request made right
        // after init can reach the server before this handshake ends.
        server?.initialize(initializationParams)?.thenAccept {
            server?.initialized(InitializedParams())
            initialized.complete(null)
        }
    }

    /**
     * Shuts down the LSP client and terminates the server process.
     */
    fun shutdown() {
        // exit, process destruction and waitFor run only after the server acknowledges shutdown,
        // on a launcher thread, while shutdown itself returns at once.
        server?.shutdown()?.thenRun {
            server?.exit()
            serverProcess?.destroy()
            serverProcess?.waitFor()
        }
        // The executor is shut down right away; ExecutorService.shutdown lets already submitted
        // tasks finish but accepts no new ones.
        executorService?.shutdown()
    }

    /**
     * Prints the error stream of the given process.
     *
     * @param process The process whose error stream should be read.
     */
    private fun stderrThread(process: Process) {
        // Prints each line of the server's stderr to stdout until readLine returns null, which
        // happens when the stream is closed or the process exits.
        val reader = BufferedReader(InputStreamReader(process.errorStream))
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            println(line)
        }
    }

    /**
     * Creates the initialization parameters for the language server.
     *
     * @param projectRootDir The root directory of the project.
     * @param renameCapabilities The capabilities for renaming symbols.
     * @param initParams The initialization parameters to be used.
     * @return The created initialization parameters.
     */
    private fun createInitializeParams(
        projectRootDir: Path,
        renameCapabilities: RenameCapabilities,
        initParams: InitializeParams
    ): InitializeParams {
        // Fresh params are built instead of editing initParams, which is sent whole as
        // initializationOptions below.
        val initializeParams = InitializeParams()
        val clientCapabilities = ClientCapabilities()

        val textDocumentClientCapabilities = TextDocumentClientCapabilities().apply {
            codeAction = CodeActionCapabilities().apply {
                dynamicRegistration = true
                // Listing these code action kinds lets the server return CodeAction literals
                // instead of only bare Commands; formatCodeActions and findExtractAction handle
                // both shapes.
                codeActionLiteralSupport = CodeActionLiteralSupportCapabilities().apply {
                    codeActionKind =
                        CodeActionKindCapabilities().apply {
                            valueSet = listOf(
                                "quickfix",
                                "refactor",
                                "refactor.extract",
                                "refactor.inline",
                                "refactor.rewrite",
                                "source",
                                "source.organizeImports"
                            )
                        }
                }
                // isPreferredSupport and dataSupport let the server mark preferred actions and
                // attach data to them.
                isPreferredSupport = true
                dataSupport = true
            }
            // Rename capability comes from the caller, so settings such as prepareSupport are
            // chosen per client.
            rename = renameCapabilities
        }

        clientCapabilities.textDocument = textDocumentClientCapabilities

        val workspaceClientCapabilities = WorkspaceClientCapabilities().apply {
            // applyEdit = false tells the server this client does not accept workspace/applyEdit
            // requests; documentChanges = true lets rename and code action results arrive as
            // TextDocumentEdits, which processRenameResult and applyCodeActionEdit read.
            applyEdit = false
            workspaceEdit = WorkspaceEditCapabilities().apply {
                documentChanges = true
            }
            didChangeConfiguration = DidChangeConfigurationCapabilities().apply {
                dynamicRegistration = true
            }
            workspaceFolders = true
            // configuration = false means the server should not ask this client for
            // workspace/configuration settings.
            configuration = false
        }

        clientCapabilities.workspace = workspaceClientCapabilities

        initializeParams.apply {
            capabilities = clientCapabilities
            // The single workspace folder is the project root URI, named after its last path
            // segment.
            workspaceFolders = listOf(WorkspaceFolder(projectRootDir.toUri().toString(), projectRootDir.fileName.toString()))
            // Under the LSP spec, processId lets the server notice when this JVM's process is
            // gone.
            processId = ProcessHandle.current().pid().toInt()
            initializationOptions = initParams
        }

        return initializeParams
    }

    /**
     * Gets definition locations for a symbol at the specified position.
     *
     * @param file The file containing the symbol.
     * @param position The position of the symbol in the file.
     * @return A list of locations where the symbol is defined.
     */
    fun getDefinitions(file: File, position: Position): List<Location> {
        val definitions = mutableListOf<Location>()

        try {
            // didOpen is sent first inside executeServerOperation, then the definition request;
            // get() blocks until the callbacks below have filled definitions.
            executeServerOperation(file) { textDocumentService ->
                val defParams = DefinitionParams(TextDocumentIdentifier(file.toURI().toString()), position)
                val future = textDocumentService.definition(defParams)

                // The result is either plain Locations or LocationLinks; both become
                // project-relative Locations, and a null result leaves the list empty.
                future?.thenApply { result ->
                    if (result?.isLeft == true) {
                        result.left.forEach { location ->
                            addRelativeLocation(location, definitions)
                        }
                    } else if (result?.isRight == true) {
                        result.right.forEach { locationLink ->
                            addRelativeLocationLink(locationLink, definitions)
                        }
                    }
                }?.get()
            }
        } catch (e: Exception) {
            // Any failure, including a path that addRelativeLocation cannot relativize, becomes an
            // IllegalStateException holding only the class name and message; the original
            // exception is not attached as cause.
            throw IllegalStateException("Error during get definition: ${e::class.java.simpleName} - ${e.message}")
        }

        return definitions
    }

    /**
     * Gets signature help information for a symbol at the specified position.
     *
     * @param file The file containing the symbol.
     * @param position The position of the symbol in the file.
     * @return A list of signature information.
     */
    fun getSignatureHelp(file: File, position: Position): List<SignatureInfo> {
        val fileUri = file.toURI().toString()
        var signatures = emptyList<SignatureInfo>()

        try {
            executeServerOperation(file) { textDocumentService ->
                val signatureHelpParams = SignatureHelpParams(TextDocumentIdentifier(fileUri), position)
                val future = textDocumentService.signatureHelp(signatureHelpParams)

                // thenAccept assigns signatures on the completing thread, and get() waits for
                // that, so the value is set before the method returns.
                future?.thenAccept { result ->
                    signatures = processSignatureHelpResult(result)
                }?.get()
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error during signature help: ${e::class.java.simpleName} - ${e.message}")
        }

        return signatures
    }

    /**
     * Gets signature help information via code completion for a symbol at the specified position.
     *
     * @param file The file containing the symbol.
     * @param position The position of the symbol in the file.
     * @return A list of signature information.
     */
    fun getSignatureHelpViaCompletion(
        file: File,
        position: Position
    ): List<SignatureInfo> {
        val fileUri = file.toURI().toString()
        val signatures = mutableListOf<SignatureInfo>()

        try {
            executeServerOperation(file) { textDocumentService: TextDocumentService ->
                val completionParams = CompletionParams(TextDocumentIdentifier(fileUri), position)
                val completionFuture = textDocumentService.completion(completionParams)
                // Completion is awaited directly; the result is either a bare item list or a
                // CompletionList whose items are taken, and null yields no signatures.
                val completionResult = completionFuture?.get()

                val completionItems = when {
                    completionResult == null -> emptyList()
                    completionResult.isLeft -> completionResult.left
                    completionResult.isRight -> completionResult.right.items
                    else -> emptyList()
                }

                // Only items the server marks as Method are kept, so items of kind Function or
                // Constructor are dropped.
                val methodItems = completionItems.filter { it.kind == CompletionItemKind.Method }

                methodItems.forEach {
                    addMethodItem(it, signatures)
                }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error during signature help: ${e::class.java.simpleName} - ${e.message}")
        }

        return signatures
    }

    /**
     * Renames a symbol at the specified position in the file.
     *
     * @param file The file containing the symbol.
     * @param position The position of the symbol in the file.
     * @param newName The new name for the symbol.
     * @return A list of file edits for the rename operation.
     */
    fun renameSymbol(file: File, position: Position, newName: String): List<FileEdit> {
        val fileUri = file.toURI().toString()
        var renames = listOf<FileEdit>()

        try {
            executeServerOperation(file) { textDocumentService ->
                val renameParams = RenameParams(TextDocumentIdentifier(fileUri), position, newName)
                val future = textDocumentService.rename(renameParams)

                // A null WorkspaceEdit leaves renames empty, which the Python rename handler
                // answers as "No file edits found".
                val workspaceEdit = future?.get()
                if (workspaceEdit != null) {
                    renames = processRenameResult(workspaceEdit)
                }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error during rename operation: ${e::class.java.simpleName} - ${e.message}")
        }

        return renames
    }

    // Asks for every code action over range with no diagnostics and no kind filter (an empty list
    // and a null only), then flattens the answer through formatCodeActions; a null answer gives an
    // empty list.
    fun getCodeActions(file: File, range: Range): List<CodeActionDescription> {
        var codeActions = listOf<CodeActionDescription>()

        try {
            executeServerOperation(file) { textDocumentService ->
                val fileUri = file.toURI().toString()
                val context = CodeActionContext(emptyList(), null)
                val params = CodeActionParams(TextDocumentIdentifier(fileUri), range, context)
                val future = textDocumentService.codeAction(params)

                val actions = future?.get()
                if (actions != null) {
                    codeActions = formatCodeActions(actions)
                }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error getting code actions: ${e.javaClass.simpleName} - ${e.message}")
        }

        return codeActions
    }

    /**
     * Processes the result of a signature help request.
     *
     * @param result The signature help result.
     * @return A list of signature information.
     */
    private fun processSignatureHelpResult(result: SignatureHelp?): List<SignatureInfo> {
        // Each signature keeps its label; markup documentation has newlines replaced by spaces
        // while plain-string documentation becomes "None", parameters keep only string labels with
        // offset-pair labels becoming "Unknown", and the return type is always "None". A null
        // result or null signature list gives an empty list.
        return result?.signatures?.map { signature ->
            val documentation =
                if (signature.documentation?.right?.value != null) {
                    signature.documentation.right.value.replace("\n", " ")
                } else {
                    "None"
                }

            val parameters = signature.parameters?.map { parameter ->
                if (parameter.label.isLeft) parameter.label.getLeft() else "Unknown"
            } ?: emptyList()

            SignatureInfo(
                signature.label,
                documentation,
                parameters,
                "None",
            )
        } ?: emptyList()
    }

    /**
     * Adds a method item to the list of signatures.
     *
     * @param item The completion item to add.
     * @param signatures The list of signatures to update.
     */
    private fun addMethodItem(item: CompletionItem, signatures: MutableList<SignatureInfo>) {
        // detail fills the returnType field, and a missing detail, label or documentation becomes
        // "None"; parameters are left empty because only the item itself is read.
        val returnType = item.detail ?: "None"

        val documentation = when {
            // Documentation may be a plain string or MarkupContent; for markup only its value text
            // is kept.
            item.documentation?.isLeft == true -> item.documentation.left
            item.documentation?.isRight == true -> item.documentation.right.value
            else -> "None"
        }

        val signatureName = item.label ?: "None"

        signatures.add(
            SignatureInfo(
                signatureName,
                documentation,
                emptyList(),
                returnType
            )
        )
    }

    /**
     * Processes the result of a rename operation.
     *
     * @param workspaceEdit The workspace edit resulting from the rename operation.
     * @return A list of file edits for the rename operation.
     */
    private fun processRenameResult(workspaceEdit: WorkspaceEdit): List<FileEdit> {
        val fileEdits = mutableListOf<FileEdit>()

        // Edits from the changes map come first, then those from documentChanges; both are kept
        // when a server fills both.
        workspaceEdit.changes?.forEach { (uri, edits) ->
            val translatedEdits = edits.map { edit -> createFileEdit(uri, edit) }
            fileEdits.addAll(translatedEdits)
        }

        // Only TextDocumentEdit entries on the left side carry text edits; file create, rename and
        // delete operations on the right side are skipped.
        workspaceEdit.documentChanges?.forEach { documentChange ->
            documentChange.left?.let { textDocumentEdit ->
                val translatedEdits = textDocumentEdit.edits.map { edit ->
                    createFileEdit(textDocumentEdit.textDocument.uri, edit)
                }
                fileEdits.addAll(translatedEdits)
            }
        }

        return fileEdits
    }

    /**
     * Creates a FileEdit object from a text edit.
     *
     * @param uri The URI of the file.
     * @param edit The text edit to create the FileEdit from.
     * @return The created FileEdit object.
     */
    private fun createFileEdit(uri: String, edit: TextEdit): FileEdit {
        // The range is copied as it is, so FileEdit keeps LSP's zero-based line and character
        // numbers, and the URI string is passed to modifyFile untouched.
        return FileEdit(
            uri,
            edit.range.start.line,
            edit.range.start.character,
            edit.range.end.line,
            edit.range.end.character,
            edit.newText
        )
    }

    // Bare Commands carry no kind, so they get "Not specified" and their command id; CodeAction
    // literals use their kind or "Not specified" and their command id or "None". The output keeps
    // the server's order.
    private fun formatCodeActions(actions: List<Either<Command, org.eclipse.lsp4j.CodeAction>>): List<CodeActionDescription> {
        val resultsString = StringBuilder()
        val codeActions = mutableListOf<CodeActionDescription>()

        actions.forEach { action ->
            if (action.isLeft) {
                val command = action.left
                codeActions.add(CodeActionDescription(command.title, "Not specified", command.command))
            } else if (action.isRight) {
                val codeAction = action.right
                resultsString
                    .append("Type: CodeAction | ")
                    .append("Title: ${codeAction.title} | ")
                    .append("Kind: ${codeAction.kind ?: "Not specified"}")

                codeActions.add(
                    CodeActionDescription(
                        codeAction.title,
                        codeAction.kind ?: "Not specified",
                        codeAction.command?.command ?: "None"
                    )
                )
            }
        }
        return codeActions
    }

    // Each server request goes through here: after checking that init has set server, it sends
    // didOpen with version 1 and the file's current disk text before running operation, so the
    // server answers against what is on disk. operation's own return value is passed back
    // unchanged.
    private fun <T> executeServerOperation(file: File, operation: (TextDocumentService) -> T): T {
        val server = this.server ?: throw IllegalStateException("Server not initialized")
        val textDocumentService =
            server.textDocumentService ?: throw IllegalStateException("TextDocumentService not available")

        val fileUri = file.toURI().toString()
        val didOpenParams = DidOpenTextDocumentParams(
            TextDocumentItem(fileUri, this.languageId, 1, file.readText())
        )
        textDocumentService.didOpen(didOpenParams)

        return operation(textDocumentService)
    }

    // One text replacement in the file at uri, using LSP's zero-based start and end line and
    // character; modifyFile groups these by uri and applies them from the bottom of each file up.
    data class FileEdit(
        val uri: String,
        val startLine: Int,
        val startCharacter: Int,
        val endLine: Int,
        val endCharacter: Int,
        val newText: String
    )

    // Asks the server for code actions over range, picks an extract action and applies it, then
    // checks that the file text changed. An action with a WorkspaceEdit is applied directly; a
    // java.apply.workspaceEdit command is applied by JavaLspEditProcessor, reported back through
    // didOpen, and the extracted function's range is then reformatted; any other command is
    // executed on the server. Every failure, including an unchanged file, is rethrown as
    // IllegalStateException prefixed "Error during extraction".
    suspend fun extractCodeAction(
        file: File,
        range: Range,
        newName: String,
        extractingVariable: Boolean = false
    ) {
        try {
            val server = this.server ?: throw IllegalStateException("Server not initialized")
            // The old text is compared with the file afterwards and, on the Java path, is used to
            // locate the extracted function.
            val oldText = file.readText()

            val codeAction = executeServerOperation(file) { service ->
                val fileUri = file.toURI().toString()
                val context = CodeActionContext(emptyList(), null)
                val params = CodeActionParams(TextDocumentIdentifier(fileUri), range, context)
                val actionsFuture = service.codeAction(params)
                val actions = actionsFuture?.get()

                // A null or empty action list stops here, before findExtractAction runs.
                if (actions.isNullOrEmpty()) {
                    throw IllegalStateException("No extract actions available")
                }

                // With extractingVariable set the title must mention "variable", otherwise
                // "function" or "method"; the first match in the server's order wins.
                val extractAction = findExtractAction(actions, extractingVariable)
                    ?: throw IllegalStateException("No matching extract action available")

                if (!extractAction.isRight) {
                    throw IllegalStateException("No matching extract action found")
                }

                extractAction.right
            }

            // applyCodeActionEdit returns Unit, which is not null, so the run block only runs when
            // the action has no edit.
            codeAction.edit?.let { edit ->
                applyCodeActionEdit(file, edit)
            } ?: run {
                codeAction.command ?: throw IllegalStateException("Selected action does not contain an edit or a command")

                // This command id is handled locally by JavaLspEditProcessor instead of being
                // executed on the server.
                if (codeAction.command.command == "java.apply.workspaceEdit") {
                    val processor = JavaLspEditProcessor()

                    // Apply main edit
                    val fileUri = file.toURI().toString()
                    val edits = processor.applyJavaWorkspaceEdit(file, codeAction)
                    // modifyFile writes the processor's FileEdits bottom-up for each file.
                    modifyFile(edits)

                    // Notify the server about this change
                    val newText = file.readText()
                    // The new text goes to the server through didOpen so that the range formatting
                    // below works on the extracted code.
                    notifyServerAboutFileChange(server, fileUri, newText)

                    // Find the range of the extracted function
                    val changedRange = processor.findExtractedJavaFunctionRange(oldText, newText)

                    // Auto-format that range
                    if (changedRange != null) {
                        // Formatting is skipped when no changed function range is found; the edit
                        // above has already been written.
                        formatChangedRange(file, server, changedRange, processor)
                    }
                } else {
                    // The command runs on the server; whether the file changed is checked right
                    // after.
                    executeCommandForExtract(codeAction, server)
                }
            }

            // An unchanged file counts as failure on every path, even when the server reported no
            // error.
            if (file.readText() == oldText) {
                throw IllegalStateException("File content did not change after executing command.")
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error during extraction: ${e::class.java.simpleName} - ${e.message}")
        }
    }

    // Applies each TextDocumentEdit in documentChanges to file, whatever URI the edit names;
    // resource operations and the changes map are not read. Both language branches sort by start
    // line, then character, descending and run the same steps: edits at (5,2), (5,10) and (3,0)
    // apply as (5,10), (5,2), (3,0). Each edit first pads its lines through
    // modifyFileContentForRange, then replaces the range with setText.
    private suspend fun applyCodeActionEdit(file: File, edit: WorkspaceEdit) {
        edit.documentChanges?.forEach { documentChange ->
            if (documentChange.isLeft) {
                val textDocumentEdit = documentChange.left
                // Edits are applied bottom-up so that earlier positions stay valid. Edits on
                // the same line are also ordered by character, last first.
                if (languageId == "rust") {
                    // Sort edits by line and character in reverse order
                    val sortedEdits = textDocumentEdit.edits.sortedWith(
                        compareByDescending<TextEdit> { it.range.start.line }
                            .thenByDescending { it.range.start.character }
                    )
                    sortedEdits.forEach { textEdit ->
                        val files = modifyFileContentForRange(textEdit, file)
                        JVMDocumentProvider.Edit.setText(file.toPath(), textEdit.newText, files)
                    }
                } else {
                    val sortedEdits = textDocumentEdit.edits.sortedWith(
                        compareByDescending<TextEdit> { it.range.start.line }
                            .thenByDescending { it.range.start.character }
                    )
                    sortedEdits.forEach { textEdit ->
                        val files = modifyFileContentForRange(textEdit, file)
                        JVMDocumentProvider.Edit.setText(file.toPath(), textEdit.newText, files)
                    }

                }
            }
        }
    }

    // Runs the action's command and blocks until the server answers, then looks in
    // customClient.errorMessages for the latest entry naming a bad extract region.
    private fun executeCommandForExtract(codeAction: CodeAction, server: LanguageServer) {
        val executeCommandParams = ExecuteCommandParams(
            codeAction.command.command,
            codeAction.command.arguments
        )
        try {
            server.workspaceService.executeCommand(executeCommandParams).get()

            // Check whether the server reported an invalid extraction region
            val lastError = customClient.errorMessages.lastOrNull {
                it.contains("Bad region selected for extract method")
            }

            if (lastError != null) {
                // This exception is thrown inside the try, so the catch below rewraps it as "Error
                // during command execution: IllegalStateException - ...".
                throw IllegalStateException("Error: Invalid region selected for extraction. Please try a smaller range or shutting down and re-initializing the LSP server.")
            }
        } catch (e: Exception) {
            // A failure whose message names the unsupported _typescript.rename request only prints
            // a warning and returns normally; any other failure is rethrown.
            if (e.message?.contains("Unsupported request method: _typescript.rename") == true) {
                println("Warning: Unsupported request method: _typescript.rename. This is expected and does not indicate a failure.")
            } else {
                throw IllegalStateException("Error during command execution: ${e::class.java.simpleName} - ${e.message}")
            }
        }
    }

    private fun findExtractAction(
        actions: List<Either<Command, org.eclipse.lsp4j.CodeAction>>,
        extractingVariable: Boolean
    ): Either<Command, org.eclipse.lsp4j.CodeAction>? {
        // Returns the first CodeAction literal, never a bare Command, whose title contains
        // "Extract" together with "variable" when extractingVariable is set, or "function" or
        // "method" otherwise, all case-insensitively; returns null when none match. Example:
        // "Extract to method in class" matches only when extractingVariable is false.
        return actions.firstOrNull { action ->
            action.isRight &&
                    action.right.title.contains("Extract", ignoreCase = true) &&
                    if (extractingVariable) {
                        action.right.title.contains("variable", ignoreCase = true)
                    } else {
                        action.right.title.contains("function", ignoreCase = true) ||
                                action.right.title.contains("method", ignoreCase = true)
                    }
        }
    }

    // Notify the server about the file change
    private fun notifyServerAboutFileChange(server: LanguageServer, fileUri: String, newText: String) {
        // Sends a fresh didOpen, not didChange, with languageId "java" and version 1 whatever this
        // client's languageId is; only the Java extract path calls it.
        val textDocumentItem = TextDocumentItem(fileUri, "java", 1, newText)
        server.textDocumentService.didOpen(DidOpenTextDocumentParams(textDocumentItem))
    }

    // Requests range formatting over the extracted function's lines with tab size 4 and spaces for
    // indentation, then lets the given processor turn the returned TextEdits into FileEdits that
    // modifyFile writes. A new JavaLspEditProcessor builds the LSP range, while the edits
    // parameter is the processor that applies the result. A null answer leaves the file as it is.
    private suspend fun formatChangedRange(
        file: File,
        server: LanguageServer,
        changedRange: JavaLspEditProcessor.LineRange,
        edits: JavaLspEditProcessor
    ) {
        val fileUri = file.toURI().toString()
        val formattingRange = JavaLspEditProcessor().createFormattingRange(changedRange)
        val formattingParams = DocumentRangeFormattingParams(
            TextDocumentIdentifier(fileUri),
            FormattingOptions(4, true),
            formattingRange
        )

        val future = server.textDocumentService.rangeFormatting(formattingParams)
        // get() blocks the coroutine's thread until the server answers.
        val formattingEdits = future?.get()

        formattingEdits?.let {
            val formattedFiles = edits.applyJavaFormattingEdits(file, it)
            modifyFile(formattedFiles)
        }
    }

    // Writes FileEdits grouped by URI, each group sorted by start line, then character, descending
    // so that later edits do not shift earlier ones: edits at (10,4) and (2,0) in one file apply
    // as (10,4), then (2,0). With replaceAllText the whole file is set to the newText of the first
    // sorted edit, the one starting furthest down, and the others in that group are ignored. An
    // empty list changes nothing.
    suspend fun modifyFile(renames: List<LspClient.FileEdit>, replaceAllText: Boolean = false) {
        renames.groupBy { it.uri }.forEach { (uri, fileEdit) ->
            val file = File(URI(uri))
            val sorted = fileEdit.sortedWith(
                compareByDescending<FileEdit> { it.startLine }
                    .thenByDescending { it.startCharacter }
            )
            if (replaceAllText && sorted.isNotEmpty()) {
                // Replace the whole file content with the text of the first edit
                JVMDocumentProvider.Edit.setText(file.toPath(), sorted.first().newText)
            } else {
                sorted.forEach { fileEdits ->
                    val range = DocumentProvider.DocumentRange(
                        DocumentProvider.Position(fileEdits.startLine, fileEdits.startCharacter),
                        DocumentProvider.Position(fileEdits.endLine, fileEdits.endCharacter)
                    )
                    JVMDocumentProvider.Edit.setText(file.toPath(), fileEdits.newText, range)
                }
            }
        }
    }

    // Converts location to be relative to project path
    private fun addRelativeLocationLink(link: LocationLink, definitions: MutableList<Location>) {
        // Turns the link's file URI into an absolute path, has FileSystemApi relativize it against
        // the project, and normalizes the result with ktor's normalizeAndRelativize before storing
        // it with targetRange, the whole target span. A path that cannot be relativized throws,
        // which aborts the whole getDefinitions call.
        val targetAbsolutePath = Paths.get(java.net.URI(link.targetUri)).toAbsolutePath().toString()
        val fileSystemApi = FileSystemApi

        when (val result = fileSystemApi.relativize(targetAbsolutePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                val relativeUri = result.path.normalizeAndRelativize().toString()
                definitions.add(Location(relativeUri, link.targetRange.toTextRange()))
            }
            is FileSystemApi.ResolvedPath.Error -> {
                throw IllegalStateException("Cannot relativize path $targetAbsolutePath")
            }
        }
    }

    // Converts location to be relative to project path
    private fun addRelativeLocation(location: org.eclipse.lsp4j.Location, definitions: MutableList<Location>) {
        // Works like the LocationLink case, but the relativized path is stored without
        // normalizeAndRelativize, and the range is the Location's own range.
        val targetAbsolutePath = Paths.get(java.net.URI(location.uri)).toAbsolutePath().toString()
        val fileSystemApi = FileSystemApi

        when (val result = fileSystemApi.relativize(targetAbsolutePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                val relativeUri = result.path
                definitions.add(Location(relativeUri.toString(), location.range.toTextRange()))
            }
            is FileSystemApi.ResolvedPath.Error -> {
                throw IllegalStateException("Cannot relativize path $targetAbsolutePath")
            }
        }
    }
}
