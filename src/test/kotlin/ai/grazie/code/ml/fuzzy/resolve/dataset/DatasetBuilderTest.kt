/*
 * Builds a small git repository holding three Java files, runs the dataset program's main on a
 * JSON config, and decodes each line it writes. App.java makes one call to greet, which both
 * Greeter.java and Other.java declare. That one call therefore has two candidate definitions. The
 * tests check each candidate's features, how minDefinitions, maxDefinitions and labeledOnly keep
 * or drop the call, and the snippet lines of the LLM variant.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.ml.fuzzy.resolve.dataset.llm.LLMFuzzyResolveDataPoint
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer

class DatasetBuilderTest {
    /**
     * root holds the config, the labels file and the output. The project sits in "proj", so the
     * file paths in the data points start with "proj/".
     */
    private val root: Path = Files.createTempDirectory("dataset")
    private val project: Path = root.resolve("proj")

    init {
        project.resolve("src/util").createDirectories()
        project.resolve("src/util/Greeter.java").writeText(
            "package util;\n\npublic class Greeter {\n    public String greet(String name) {\n        return name;\n    }\n}\n"
        )
        project.resolve("src/Other.java").writeText(
            "public class Other {\n    public String greet(String who, int times) {\n        return who;\n    }\n}\n"
        )
        project.resolve("src/App.java").writeText(
            "public class App {\n    void run(Greeter greeter, String name) {\n        greeter.greet(name);\n    }\n}\n"
        )
        // Runs git init, add and commit in turn, each waited for. User name and email are set with
        // -c so the commit does not depend on the machine's git config.
        for (command in listOf(listOf("init", "-q"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init"))) {
            ProcessBuilder(listOf("git") + command).directory(project.toFile()).start().waitFor()
        }
    }

    /** Runs the program on a config and reads the data points that it writes. */
    private fun <T> build(config: String, serializer: KSerializer<T>): List<T> {
        // Each build rewrites the same config file before running main on it.
        val configFile = root.resolve("config.json").apply { writeText(config) }
        runBlocking { main(arrayOf(configFile.toString())) }
        // Each line of the output file is decoded as one data point with the given serializer.
        return root.resolve("out/proj_fuzzy_definitions.jsonl").readLines().map { jsonSerializer.decodeFromString(serializer, it) }
    }

    @Test
    fun `the dataset holds each labelled call with its candidate definitions and their features`() {
        val labels = root.resolve("ij_definitions.jsonl").apply {
            writeText("""{"filePath":"proj/src/App.java","line":2,"offset":16,"definitions":[{"filePath":"proj/src/util/Greeter.java","line":3,"offset":18}]}""")
        }
        val dataPoints = build(
            """{"type":"single","projectRoot":"$project","ijDefinitionsFile":"$labels","outputDirectory":"$root/out",
               "languages":["java"],"minDefinitions":1,"maxDefinitions":5,"labeledOnly":true}""",
            FuzzyResolveDataPoint.serializer(),
        )

        val call = dataPoints.single()
        assertEquals("greet" to "proj/src/App.java", call.usageCalledValue to call.usageFilePath)
        val definitions = call.definitions.associateBy { it.definitionFilePath }
        // Both declarations of greet are candidates, even though only Greeter's is labelled.
        assertEquals(setOf("proj/src/Other.java", "proj/src/util/Greeter.java"), definitions.keys)
        with(definitions.getValue("proj/src/util/Greeter.java")) {
            assertEquals(true, isIJDefinition)
            assertEquals(listOf("name"), parameterNames)
            assertEquals(true, argsCountMatches)
            // One argument against one parameter gives a matching count and a precision of 1.0.
            assertEquals(1.0, argsParamsPrecisionSimilarity)
            // The candidate in src/util is expected at distance 3, and the one in src, next to
            // App.java, at distance 2.
            assertEquals(3, fileTreeDistance)
        }
        with(definitions.getValue("proj/src/Other.java")) {
            assertEquals(false, isIJDefinition)
            // Other.greet takes two parameters, but the call passes one argument.
            assertEquals(false, argsCountMatches)
            assertEquals(2, fileTreeDistance)
        }
    }

    @Test
    fun `a call with more candidates than the maximum, or without labels where labels are required, is left out`() {
        // A config prefix that is left open. Each build below appends the remaining fields and the
        // closing brace.
        val config = """{"type":"single","projectRoot":"$project","outputDirectory":"$root/out","languages":["java"],"minDefinitions":1,"""
        // A maximum of 1 is below the two candidates, so the call is left out.
        assertEquals(emptyList(), build(config + """"maxDefinitions":1}""", FuzzyResolveDataPoint.serializer()))
        // labeledOnly is given without an ijDefinitionsFile, so no call counts as labelled.
        assertEquals(emptyList(), build(config + """"maxDefinitions":5,"labeledOnly":true}""", FuzzyResolveDataPoint.serializer()))
        // A maximum of 2 admits exactly the two candidates.
        val unlabelled = build(config + """"maxDefinitions":2}""", FuzzyResolveDataPoint.serializer()).single()
        // Without labels, isIJDefinition is null rather than false.
        assertEquals(listOf(null, null), unlabelled.definitions.map { it.isIJDefinition })
    }

    @Test
    fun `the LLM dataset holds the lines around each call, definition and return`() {
        // Snippet sizes of 0 keep only the line of the call, the definition or the return itself.
        val dataPoints = build(
            """{"type":"llm_single","projectRoot":"$project","outputDirectory":"$root/out","languages":["java"],
               "minDefinitions":1,"maxDefinitions":5,"usageSnippetSize":0,"definitionSnippetSize":0,"returnSnippetSize":0}""",
            LLMFuzzyResolveDataPoint.serializer(),
        )

        val call = dataPoints.single()
        // The usage line is expected without its leading indentation.
        assertEquals(listOf("greeter.greet(name);"), call.usageLines)
        val greeter = call.definitions.single { it.definitionFilePath == "proj/src/util/Greeter.java" }
        assertEquals(listOf("public String greet(String name) {"), greeter.definitionLines)
        assertEquals(listOf("return name;"), greeter.definitionReturnLines)
        // No labels file was given, so the LLM data point leaves isIJDefinition null.
        assertEquals(null, greeter.isIJDefinition)
    }
}
