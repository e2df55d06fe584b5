package ai.grazie.code.indexing.lang

import ai.grazie.code.indexing.LocalFiles
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.cpp.impl.CppIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.cpp.impl.CppIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.go.impl.GoIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.go.impl.GoIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.scala.impl.ScalaIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.scala.impl.ScalaIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.shell.impl.ShellIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.shell.impl.ShellIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.swift.impl.SwiftIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.swift.impl.SwiftIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableClass
import ai.grazie.code.indexing.types.IndexableMethod
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LanguageAdaptersTest {
    private val root = Files.createTempDirectory("languages")

    private fun <T : IndexableEntity> extract(name: String, text: String, factory: IndexableEntityProviderFactory<T, Path>) = runBlocking {
        val file = root.resolve(name).apply { writeText(text) }
        val provider = factory.create(EmbLanguageProviderImpl(), EmbDocumentProviderImpl(), LocalFiles, collectSymbols = false)
        assertTrue(provider.isApplicable(file), name)
        provider.extractEntities(root, file)
    }

    @Test
    fun `each language's factories chunk its files and name its types and functions`() {
        val sources = listOf(
            Triple("shop.go", "package shop\n\ntype Basket struct {\n\tItems []int\n}\n\nfunc (b Basket) Checkout() int {\n\treturn len(b.Items)\n}\n",
                Pair(GoIndexableChunksProviderFactory(), GoIndexableSymbolNamesProviderFactory())),
            Triple("Shop.scala", "class Basket {\n  def checkout(): Int = {\n    1\n  }\n}\n",
                Pair(ScalaIndexableChunksProviderFactory(), ScalaIndexableSymbolNamesProviderFactory())),
            Triple("Shop.swift", "class Basket {\n    func checkout() -> Int {\n        return 1\n    }\n}\n",
                Pair(SwiftIndexableChunksProviderFactory(), SwiftIndexableSymbolNamesProviderFactory())),
            Triple("shop.cpp", "class Basket {\npublic:\n    int checkout() {\n        return 1;\n    }\n};\n",
                Pair(CppIndexableChunksProviderFactory(), CppIndexableSymbolNamesProviderFactory())),
        )
        for ((name, text, factories) in sources) {
            val chunks = extract(name, text, factories.first)
            assertTrue(chunks.any { "checkout" in it.content.lowercase() }, "$name: ${chunks.map { it.content }}")
            val symbols = extract(name, text, factories.second)
            assertTrue(symbols.any { it is IndexableClass && it.content == "Basket" }, "$name: ${symbols.map { it.javaClass.simpleName to it.content }}")
            assertTrue(symbols.any { it is IndexableMethod && it.content.lowercase() == "checkout" }, "$name: ${symbols.map { it.javaClass.simpleName to it.content }}")
        }

        val shell = "#!/bin/sh\nbuild_all() {\n  make all\n}\nbuild_all\n"
        assertTrue(extract("build.sh", shell, ShellIndexableChunksProviderFactory()).any { "build_all()" in it.content })
        assertTrue(extract("build.sh", shell, ShellIndexableSymbolNamesProviderFactory()).any { it.content == "build_all" })
    }
}
