/*
 * Indexes a two-file git project and checks that both the search client and the agent's
 * semantic-search tool return the file that matches a query. The same file holds the fixture the
 * other client tests build on. indexDocs creates and commits the project, points the local index
 * at a fresh directory, indexes it once and fails on any reported error. IndexedDocs then keeps
 * the clients, the git provider and the collected errors, and close clears the directory property
 * again.
 */
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.features.embark.tool.EmbarkTools
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.indexing.advsearch.snippets.DummySnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.vcs.log.EmbCustomGitLogProviders
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.auth.GrazieAgent
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class EmbarkSearchClientTest {
    @Test
    fun `a git project indexed by the Embark indexing client is found through the gateway's EmbArk search and the agent's semantic-search tool`() = runBlocking {
        val docs = indexDocs()
        val project = docs.project
        val search = docs.search
        // Path of the best of the top two results.
        suspend fun best(query: String) = search.search(ProductionIndices.CodeBlocks, query, 2, null).results.first().result.sourcePosition.relativePath

        assertEquals("docs/login.txt", best("user password login"))
        assertEquals("docs/billing.txt", best("invoices amount"))
        // The agent's semantic-search tool goes through the same search.
        val tool = EmbarkTools.SearchEmbarkTool(EmbarkQuery(search, project, JVMFileSystemProvider.ReadOnly), JVMFileSystemProvider.ReadOnly)
        // The search is limited to the docs directory and returns at most one entry.
        val entries = tool.execute(EmbarkTools.SearchEmbarkTool.Args(project.resolve("docs").toString(), "invoices amount", 1)).entries
        // The tool reports an absolute path, unlike the relative paths in the search results.
        assertEquals(project.resolve("docs/billing.txt").toString(), entries.single().path)
        docs.close()
    }
}

/** A git project of two text files under `docs/`, indexed by the Embark indexing client and searched through the gateway's EmbArk search. */
internal class IndexedDocs(val project: Path, val gateway: SuspendableAPIGatewayClient, val search: EmbarkSearchClient, val indexing: EmbarkIndexingClient) {
    /**
     * Git provider used for indexing, head lookups and repository ids; the search client is built
     * with a plain EmbGitProvidersImpl instead.
     */
    val git = EmbCustomGitLogProviders(EmbGitProvidersImpl())
    /**
     * Errors reported during indexing; indexDocs checks them, and so do tests after they reindex.
     */
    val errors = mutableListOf<Throwable>()
    private val listener = object : IndexingProgressListener {
        override fun onProgressUpdate(newProgress: Int) = Unit
        override fun onIndexingFinished(totalClusters: Int, processedClusters: Int) = Unit
        override fun onError(e: Throwable) { errors += e }
    }

    /** The revisions of the project that the local index holds completely. */
    suspend fun completedRevisions() = SuspendableAPIGatewayClient.EmbArk.localIndex(gateway.httpClient).getCompletedSnapshots(
        EmbarkIndexingClient.getDefaultIndexDescriptor(ProductionIndices.CodeBlocks), JvmRepositoryIdProvider(project, git).repositoryId(),
    ).map { it.snapshot.rev }.toSet()

    /**
     * Fails with a NullPointerException if the project has no commit.
     */
    suspend fun head() = git.headCommit(project)!!.hash

    /**
     * Indexes the project at its current head and routes any error into errors.
     */
    suspend fun index() = indexing.indexProject(project, null, EmbWorkspaceProviderImpl.create(project), git, indexProgressListener = listener)

    fun close() {
        // Clears the index directory property that indexDocs set.
        System.clearProperty("embark.index.dir")
    }
}

/**
 * Runs git in dir with a commit identity given on the command line, so commits work without any
 * git configuration; a nonzero exit makes check throw IllegalStateException.
 */
internal fun gitIn(dir: Path, vararg args: String) {
    check(ProcessBuilder("git", "-c", "user.name=dev", "-c", "user.email=dev@example.com", *args).directory(dir.toFile()).inheritIO().start().waitFor() == 0)
}

internal suspend fun indexDocs(): IndexedDocs {
    val project = Files.createTempDirectory("project")
    project.resolve("docs").createDirectories().resolve("billing.txt").writeText("Invoices sum the amount of every item.\n")
    project.resolve("docs/login.txt").writeText("The login form checks the password of the user.\n")
    gitIn(project, "init", "-q")
    gitIn(project, "add", ".")
    gitIn(project, "commit", "-q", "-m", "docs")
    System.setProperty("embark.index.dir", Files.createTempDirectory("embark-index").toString())
    val gateway = SuspendableAPIGatewayClient("http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))
    // Only the default text chunk factory is registered, which covers the two .txt files.
    val config = EmbarkIndexingClientConfig(EmbFileSystemProviderImpl(), EmbDocumentProviderImpl(), EmbLanguageProviderImpl(), listOf(DefaultTextIndexableChunksProviderFactory()))
    val docs = IndexedDocs(project, gateway, EmbarkSearchClient(gateway, JvmRepositoryIdProvider(project, EmbGitProvidersImpl()), DummySnippetProvider(emptyList())), EmbarkIndexingClient(gateway, config))
    docs.index()
    // Any error from the first indexing fails the fixture, with the error list as the message.
    check(docs.errors.isEmpty()) { docs.errors }
    return docs
}
