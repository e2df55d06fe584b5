/*
 * Builds the Kotlin indexing pipeline by wiring a generic PSI-based element provider from three
 * parts: a common symbol collector, the caller's document provider, and a Kotlin declaration
 * extractor that uses the Kotlin element type adapter.
 */
package ai.grazie.code.indexing.lang.kotlin

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinElementTypeAdapter
import com.intellij.psi.PsiElement

import java.nio.file.Path

abstract class KotlinIndexableElementProviderFactory : IndexableElementProviderFactory {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> {
        // The same language provider feeds both the symbol collector and the declaration
        // extractor, and the collector and the returned provider share one document provider.
        return BaseIndexableElementProvider<PsiElement>(
            symbolCollector = buildEmbCommonSymbolCollector(languageProvider, documentProvider),
            documentProvider = documentProvider,
            declarationExtractor = KotlinCodeDeclarationExtractor(languageProvider, KotlinElementTypeAdapter),
        )
    }
}
