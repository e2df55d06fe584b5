/*
 * Checks two text rules: how FilePatchApplier matches replace patches against content, and how
 * ContentSplitter cuts long content into overlapping chunks for summarising.
 */
package ai.grazie.code.features

import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.grazie.code.features.summarize.utils.ContentSplitter
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlin.test.Test
import kotlin.test.assertEquals

class PatchAndSummaryRulesTest {
    @Test
    fun patchesApplyExactlyThenIgnoringCaseOrWhitespaceAndTheRestAreRetained() {
        val content = "fun main() {\n    println(\"Hi\")\n    val  x = 1\n}"
        val unmatched = FilePatch.replace("return 0", "return 1")
        // The second patch matches only when case is ignored, and the third only when the double
        // space in "val  x" is treated as one. The last patch matches nowhere and is returned as
        // retained.
        val (updated, retained) = FilePatchApplier.apply(
            content,
            listOf(
                FilePatch.replace("\"Hi\"", "\"Hello\""),
                FilePatch.replace("FUN MAIN()", "fun main(args: Array<String>)"),
                FilePatch.replace("val x = 1", "val x = 2"),
                unmatched,
            ),
        )
        assertEquals("fun main(args: Array<String>) {\n    println(\"Hello\")\n    val x = 2\n}", updated)
        assertEquals(listOf(unmatched), retained)
        // A rewrite patch replaces the whole content and leaves nothing retained.
        assertEquals("new" to emptyList(), FilePatchApplier.apply("old", listOf(FilePatch.rewrite("new"))))
    }

    @Test
    fun contentIsSplitIntoOverlappingChunksUpToTheLimit() {
        // 50,000 characters a chunk, each starting 500 before the end of the one before, 10 at most.
        val splitter = ContentSplitter(SummarizationLLMProfile.Model(JetBrainsAIModels.Google.flashLite2_0))
        val content = (0 until 600_000).map { 'a' + it % 26 }.joinToString("")
        val chunks = splitter.splitContent(content)
        // Chunk i starts at i × 49,500, so the tenth chunk ends at 495,500 and the last 104,500
        // characters fall in no chunk.
        assertEquals(10, chunks.size)
        assertEquals(content.substring(49_500, 99_500), chunks[1])
        assertEquals(content.substring(445_500, 495_500), chunks.last())
        // Content under the limit comes back unchanged as a single chunk.
        assertEquals(listOf("short"), splitter.splitContent("short"))
    }
}
