/*
 * Answers an LSP completion request with a single AI-generated suggestion. The completion client
 * is fetched first, and a StarCoder encoder is loaded. The current text of the requested document
 * is then read, and the request's line and column position is turned into a character offset. That
 * text and offset decide whether a multi-line or one-line task is built. The task, the client and
 * a directory-based context strategy are combined into a raw completion feature, and the thread
 * blocks while the feature runs. Subclasses can change which task is used by overriding
 * createCompletionTask.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.features.common.cli.completion.context.legacyDirectoryStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiOneLineCompletionTask
import ai.grazie.code.features.completion.tasks.TaskAiRawCompletionFeatureBase
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toDocumentPosition
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.mpp.LoggerFactory

import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

@Suppress("OPT_IN_USAGE")
open class BaseCompletionHandler(
  private val clients: Clients,
  private val languageSet: LanguageSet,
  private val dirsToIgnore: Regex? = null
) : DocumentCompletionHandler {
  companion object {
    private val logger = LoggerFactory.create(BaseCompletionHandler::class.qualifiedName!!)
  }

  override fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>> {
    // If no completion client is available, the request fails at once with an "Unauthorized"
    // exception, before the encoder is loaded or the file is read.
    val completionClient = clients.completionClient.get()
      ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

    // The encoder load is called on every request, and the request thread waits for it to finish.
    val encoder = runBlocking {
      StarCoderTextEncoder.load(StarCoderLoader)
    }

    val file = CodeEngineTextDocumentService.resolveAsURItoPath(params.textDocument.uri)

    val fileActualContents = runBlocking { LSPDocumentProvider.charsByPath(file) }

    // The offset is measured in the text just read, so the multiline check and the feature below
    // both work from that same offset.
    val offset = Documents.toOffset(params.position.toDocumentPosition(), fileActualContents)

    val isMultiline = isSuitableForMultiline(fileActualContents, offset)
    val task = createCompletionTask(encoder, isMultiline)

    logger.info { "isSuitableForMultiline: $isMultiline" }


    val context = legacyDirectoryStrategy(
      languageSet,
      dirsToIgnore
    )

    // The contexts function is passed as a bound reference, so the feature calls it when it needs
    // context rather than here.
    val feature = TaskAiRawCompletionFeatureBase(
      completionClient,
      task,
      JVMLanguageProvider,
      context::contexts
    )

    val completionResult = runBlocking {
      logger.withTimer({ "Completion" }) {
        feature.execute(file, offset)
      }
    }

    // The whole result string becomes the label of one CompletionItem, so the response is always a
    // one-item list and never a CompletionList.
    return CompletableFuture.completedFuture(Either.forLeft(listOf(CompletionItem(completionResult))))
  }

  /**
   * Both branches pass the same arguments, and only the task class differs; an override must still
   * return a task over Path.
   */
  open fun createCompletionTask(
    encoder: StarCoderTextEncoder,
    isMultiline: Boolean
  ): AiCompletionTask<Path> {
    // The workspace folders are read again on every call, so each request builds its workspace
    // provider from the folders set at that time.
    return when (isMultiline) {
      true ->
        JetAllAiMultiLineCompletionTask(
          LSPDocumentProvider,
          JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
          JVMFileSystemProvider.Select,
          encoder,
          languageSet
        )

      false ->
        JetAllAiOneLineCompletionTask(
          LSPDocumentProvider,
          JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
          JVMFileSystemProvider.Select,
          encoder,
          languageSet
        )
    }
  }
}
