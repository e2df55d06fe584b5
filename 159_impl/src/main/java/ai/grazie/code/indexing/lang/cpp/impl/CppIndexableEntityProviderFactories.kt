/*
 * Builds the C/C++ declaration extractor by pairing a CppCodeDeclarationExtractor with a parser
 * factory that is chosen per file path.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.lang.cpp.CppCodeDeclarationExtractor
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

fun cppDeclarationExtractor(
    languageProvider: EmbLanguageProvider<Path>,
): CodeDeclarationExtractorParserWrapper<Path> {
    // The lambda picks the parse mode from the path it receives, so "c" files get the C parser,
    // "h" files the dual parser and all others C++.
    return CodeDeclarationExtractorParserWrapper(
        CppCodeDeclarationExtractor(languageProvider, CppElementTypeAdapter),
        { EmbParserAdapter(CppParseMode.forPath(it).createParser()) },
    )
}
