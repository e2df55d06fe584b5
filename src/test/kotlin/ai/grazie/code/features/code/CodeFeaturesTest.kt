/*
 * Exercises the explain and snippet-conversion features against a tasks client built for a
 * localhost gateway with fixed auth data. Each expected answer is a task name, a colon and the
 * main argument, so each assertion shows which task and which input the feature sent.
 */
package ai.grazie.code.features.code

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.text.TextRange
import ai.grazie.utils.text
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

class CodeFeaturesTest {
    private val tasks = SuspendableAPIGatewayClient(
        "http://localhost",
        SuspendableHTTPClient.WithV5(auth = AuthData("test-token", GrazieAgent("code-engine-test", "dev"))),
    ).tasksWithStreamData()

    @Test
    fun `explain sends the selected range of the document and streams the answer`() = runTest {
        val file = Files.createTempFile("code", ".kt").apply { writeText("fun a() = 1\nfun b() = 2\n") }
        val explain = CodeExplainFeature(JVMDocumentProvider, JVMLanguageProvider, tasks)
        // "fun a() = 1\n" is 12 characters long, so range 12 to 23 is the second line without its
        // newline. The streamed answer is joined into one string by text.
        assertEquals("code-explain: fun b() = 2", explain.generate(file, TextRange(12, 23)).text { it })
        // Splitting at 5 to 6 gives the text before, inside and after the range: "fun a", "(" and
        // ") = 1".
        assertEquals(DocumentParts("fun a", "(", ") = 1"), doSplitDocumentText("fun a() = 1", TextRange(5, 6)))
    }

    @Test
    fun `a snippet for an unknown language comes back unchanged`() = runTest {
        val convert = CodeConvertSnippetFeature(tasks)
        // Converting to Language.unknown returns the input unchanged. Converting to Kotlin answers
        // with a task that names the source language as Python.
        assertEquals("x = 1", convert.convert(Language.python, Language.unknown, "x = 1").text { it })
        assertEquals("code-convert-snippet-lang: Python", convert.convert(Language.python, Language.kotlin, "x = 1").text { it })
    }
}
