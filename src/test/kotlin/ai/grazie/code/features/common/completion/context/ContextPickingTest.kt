/*
 * Covers the pieces that gather completion context. A picker filters and sorts collected contexts
 * by TF-IDF score and tags each with the picker that chose it. A path-distance strategy honours
 * workspace exclusions, a snippet is chosen from a recent file, and text round-trips through the
 * StarCoder encoder.
 */
package ai.grazie.code.features.common.completion.context

import ai.grazie.code.features.common.cli.completion.context.legacyPathDistanceStrategy
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.PickerKey
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.picker.pick
import ai.grazie.code.features.common.completion.context.scorer.TFIDFKey
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.common.completion.strategies.RecentFilesSnippetsStrategy
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.code.files.jvm.StarCoderLoader
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest

class ContextPickingTest {
    /**
     * A context whose path and content are both the name, with its score stored under TFIDFKey.
     */
    private fun context(name: String, score: Double) = CollectedContext(name, name, "Test", ContextType.File).also { it[TFIDFKey] = score }

    @Test
    fun `the metric picker keeps the first contexts that pass the threshold, best first, and marks them`() {
        val contexts = listOf(context("a", 0.2), context("b", 0.05), context("c", 0.9), context("d", 0.5), context("e", 1.0))
        val picker = MetricFilteringSortingPicker<String>(TFIDFKey, threshold = 0.1, preSortLimit = 3, postSortLimit = 2)
        // Pickers run in list order, and allContextPicker takes whatever the metric picker did
        // not.
        val picked = contexts.pick(listOf(picker, allContextPicker()))

        // Threshold 0.1 drops b (0.05). preSortLimit 3 keeps the first three that pass in input
        // order: a, c and d, so e is never scored in. Sorting best first gives c 0.9, d 0.5, a
        // 0.2, and postSortLimit 2 keeps c and d. allContextPicker then adds a, b and e in input
        // order.
        assertEquals(listOf("c", "d", "a", "b", "e"), picked.map { it.path })
        // c is tagged with the metric picker and e with allContextPicker. assertSame shows
        // allContextPicker returns the same instance on each call.
        assertSame(picker, picked.first()[PickerKey])
        assertSame(allContextPicker<String>(), picked.last()[PickerKey])
    }

    @Test
    fun `a strategy takes no context from files that the workspace leaves out, nor from the file itself`() = runTest {
        val root = Files.createTempDirectory("workspace")
        // Only src/B.kt should come back. A.kt is the file itself, build/C.kt matches
        // Regex("build"), and src/D.kt is named in .gitignore.
        val file = root.resolve("src/A.kt").apply { parent.createDirectories(); writeText("class A\n") }
        root.resolve("src/B.kt").writeText("class B\n")
        root.resolve("build/C.kt").apply { parent.createDirectories(); writeText("class C\n") }
        root.resolve(".gitignore").writeText("D.kt\n")
        root.resolve("src/D.kt").writeText("class D\n")

        // The strategy's flow for offset 0 is collected whole.
        val paths = legacyPathDistanceStrategy(LanguageSet.Completion.Jet.Kotlin, Regex("build"), root).contexts(file, 0).toList().map { it.path }
        assertEquals(listOf(root.resolve("src/B.kt")), paths)
    }

    @Test
    fun `a recent file no longer than the window is scored as one snippet`() {
        // Both lines together are shorter than the window of 60, so the whole recent file comes
        // back as one snippet, joined by a newline with its indentation kept.
        val snippet = RecentFilesSnippetsStrategy.findBestSnippet(setOf("fun a()", "fun b()"), listOf("fun a()", "  fun c()"), 60, 0.001)
        assertEquals("fun a()\n  fun c()", snippet)
    }

    @Test
    fun `the encoder gives back the text it split, in short tokens with ids by their text`() = runTest {
        // Called inside runTest because load is a suspending call.
        val encoder = StarCoderTextEncoder.load(StarCoderLoader)
        val text = "fun veryLongIdentifierName(x: Int) = x  +  42\n"
        val tokens = encoder.encodeAsTokens(listOf(text)).single()

        assertEquals(text, encoder.decodeFromTokens(tokens))
        // No token of this text is longer than four characters, even inside the long identifier.
        assertTrue(tokens.all { it.length <= 4 })
        // The id for x after a space is the same whether or not another x precedes it.
        assertEquals(encoder.encodeAsIds("x x", false)[1], encoder.encodeAsIds(" x", false).single())
        // Encoding with the flag true yields exactly two ids more than the token count.
        assertEquals(tokens.size + 2, encoder.encodeAsIds(text, true).size)
    }
}
