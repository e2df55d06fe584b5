/*
 * Reindexes the shared git project after a new commit and checks which revisions the local index
 * holds as complete. It then removes one revision and indexes a directory that has no git. A
 * second test cancels indexing from the first progress callback and expects that commit to leave
 * no completed snapshot.
 */
package ai.grazie.code.indexing.client

import ai.grazie.code.indexing.advsearch.snippets.DummySnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class EmbarkIndexingClientTest {
    @Test
    fun `a new commit indexed again is found by its new words, the old revision can be removed, and a directory without git is indexed as a directory`() = runBlocking {
        val docs = indexDocs()
        val first = docs.head()
        // Path of the single top hit for the query.
        suspend fun best(search: EmbarkSearchClient, query: String) =
            search.search(ProductionIndices.CodeBlocks, query, 1, null).results.single().result.sourcePosition.relativePath
        docs.project.resolve("docs/billing.txt").writeText("Refunds return the money of a cancelled order.\n")
        gitIn(docs.project, "commit", "-q", "-am", "refunds")
        docs.index()
        assertEquals(emptyList(), docs.errors)
        // Indexing the new commit adds a second completed snapshot instead of replacing the first.
        assertEquals(setOf(first, docs.head()), docs.completedRevisions())
        assertEquals("docs/billing.txt", best(docs.search, "refunds money cancelled order"))
        // Removal reports true, and only the head revision stays completed.
        assertTrue(docs.indexing.removeRevision(docs.project, first, docs.git))
        assertEquals(setOf(docs.head()), docs.completedRevisions())

        val plain = Files.createTempDirectory("plain")
        plain.resolve("notes.txt").writeText("Shipping labels print the parcel address.\n")
        // A project is indexed at its head commit, which a directory without git does not have.
        assertFailsWith<IOException> { docs.indexing.indexProject(plain, null, EmbWorkspaceProviderImpl.create(plain), docs.git) }
        // indexDirectory accepts the same directory that indexProject rejected.
        docs.indexing.indexDirectory(plain, null, EmbWorkspaceProviderImpl.create(plain), docs.git)
        // A search client whose repository id comes from the plain directory rather than from the
        // git project.
        val plainSearch = EmbarkSearchClient(docs.gateway, JvmRepositoryIdProvider(plain, EmbGitProvidersImpl()), DummySnippetProvider(emptyList()))
        assertEquals("notes.txt", best(plainSearch, "parcel address"))
        docs.close()
    }

    @Test
    fun `indexing cancelled while it runs completes no snapshot`() = runBlocking {
        val docs = indexDocs()
        val first = docs.head()
        docs.project.resolve("docs/login.txt").writeText("Sessions expire after an hour of inactivity.\n")
        gitIn(docs.project, "commit", "-q", "-am", "sessions")
        // Set to true once cancelIndexing has returned true.
        var cancelled = false
        val listener = object : IndexingProgressListener {
            override fun onProgressUpdate(newProgress: Int) {
                // The callback is not a suspend function, so the cancel call runs inside
                // runBlocking; after one successful cancel, no further cancel calls are made.
                if (!cancelled) cancelled = runBlocking { docs.indexing.cancelIndexing() }
            }
            override fun onIndexingFinished(totalClusters: Int, processedClusters: Int) = Unit
        }
        docs.indexing.indexProject(docs.project, null, EmbWorkspaceProviderImpl.create(docs.project), docs.git, indexProgressListener = listener)
        assertTrue(cancelled)
        // The new head commit never becomes a completed revision.
        assertEquals(setOf(first), docs.completedRevisions())
        docs.close()
    }
}
