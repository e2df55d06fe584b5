/*
 * Reorders the declaration candidates for the call under the caret by a learned score. The resolve
 * method first gathers facts about the usage once: the call, the file's imports and its path
 * relative to the workspace root. It then takes candidates from the dummy provider, up to
 * maxEntries, and builds features for each one from its own file. A fuzzy resolve model scores
 * each candidate, and the list is returned highest score first.
 */
package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatures
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveModel
import ai.grazie.code.ml.fuzzy.resolve.utils.CallInfoExtractor
import ai.grazie.code.ml.fuzzy.resolve.utils.ImportInfoExtractor
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst
import ai.grazie.code.ml.fuzzy.resolve.utils.getCallUnderCaret
import ai.grazie.code.ml.fuzzy.resolve.utils.getIdentifierAtOffset
import ai.grazie.code.ml.fuzzy.resolve.utils.getMethodDeclarationNode

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * maxEntries caps how many dummy candidates are scored, and separator is the path separator handed
 * to feature creation.
 */
class FuzzyResolveProvider<Path : Any, Document : Any>(
    internal val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    internal val fileSysProviderSelect: FileSystemProvider.Select<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val dummyResolveProvider: DummyResolveProvider<Path, Document>,
    private val maxEntries: Int = 100,
    private val separator: String = File.separator,
) : ResolveProvider {
    /**
     * Accepts every path unconditionally.
     */
    fun isApplicable(path: Path): Boolean = true

    override suspend fun resolve(path: Path, caretOffset: Long): Flow<SourcePosition<Path>> {
        // Each usage-side lookup that fails ends resolve with an empty flow rather than an error.
        val document = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        val language = languageProvider.language(path)
        val ast = getAst(document, language) ?: return emptyFlow()
        val workspace = workspaceProvider.findWorkspaceRoot(path) ?: return emptyFlow()
        // The caret offset is narrowed from Long to Int for the syntax tree lookup.
        val call = getCallUnderCaret(ast, language, caretOffset.toInt()) ?: return emptyFlow(/* call is not found */)
        val callInfo = CallInfoExtractor.extract(call, language) ?: return emptyFlow(/* call can not be extracted */)
        val importInfo = ImportInfoExtractor.extract(ast, language)
        val usagePath = fileSysProviderSelect.relativize(workspace, path) ?: return emptyFlow()
        // The model is loaded again on every resolve call.
        val model = FuzzyResolveModel(FuzzyResolveModel.modelService.loadModel())
        // Candidates are collected into a list so that all of them can be scored before any is
        // emitted.
        return dummyResolveProvider.resolve(path, caretOffset)
            .take(maxEntries).toList()
            .sortedByDescending { declarationPosition ->
                val declarationOffset = declarationPosition.offset
                // runBlocking is needed because the sort selector cannot suspend.
                val declarationDoc = runBlocking { Documents.textByPath(documentProvider, declarationPosition.path) }
                    ?: return@sortedByDescending 0.0
                // The offset becomes a line and column pair, which feed the model's position
                // features.
                val declarationPos = Documents.toPosition(declarationPosition.offset, declarationDoc)
                val declarationLanguage = runBlocking { languageProvider.language(declarationPosition.path) }
                val declarationAst = getAst(declarationDoc, declarationLanguage)
                    ?: return@sortedByDescending 0.0
                // The identifier at the declaration offset is used to find its enclosing method
                // declaration node.
                val offsetIdentifier = getIdentifierAtOffset(declarationAst, declarationLanguage, declarationOffset)
                    ?: return@sortedByDescending 0.0
                val declarationPath = runBlocking {
                    fileSysProviderSelect.relativize(workspace, declarationPosition.path)
                } ?: return@sortedByDescending 0.0
                val methodDeclarationNode = getMethodDeclarationNode(declarationAst, declarationLanguage, offsetIdentifier)
                    ?: return@sortedByDescending 0.0
                // Usage-side values computed once are combined with this candidate's declaration
                // data.
                val features = FuzzyResolveFeatures.create(
                    usagePath = usagePath,
                    declarationPath = declarationPath,
                    call = callInfo,
                    importInfo = importInfo,
                    declarationNode = methodDeclarationNode,
                    language = declarationLanguage,
                    declarationModelLine = declarationPos.line,
                    declarationModelColumn = declarationPos.column,
                    pathSeparator = separator
                )
                // The model's prediction is the descending sort key.
                model.predict(features)
            }
            .asFlow()
    }
}
