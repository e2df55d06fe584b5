/*
 * Chooses C or C++ parsing from the file extension and builds the matching parser. Headers are
 * parsed both ways, and the tree that TreeQuality rates higher is kept.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.jetbrains.cidr.lang.CLanguageKind

import java.nio.file.Path

import kotlin.io.path.extension

enum class CppParseMode {
    C,
    CPP,
    C_OR_CPP;

    fun createParser(): ai.grazie.code.insight.psi.Parser = when (this) {
        C -> CppDialectParser(CLanguageKind.C).asParser()
        CPP -> CppDialectParser(CLanguageKind.CPP).asParser()
        // Headers may be either C or C++: parse as both and keep the better tree
        C_OR_CPP -> ai.grazie.code.insight.psi.Parser { text, cancellationProvider ->
            val cTree = C.createParser().parse(text, cancellationProvider)
            val cppTree = CPP.createParser().parse(text, cancellationProvider)
            // C wins only when it is strictly better, so ties go to the C++ tree.
            if (TreeQuality.of(cTree) > TreeQuality.of(cppTree)) cTree else cppTree
        }
    }

    companion object {
        /**
         * The match is exact and case-sensitive, so "H", "hpp" or a missing extension all map to
         * CPP.
         */
        fun forPath(path: Path): CppParseMode = when (path.extension) {
            "c" -> C
            "h" -> C_OR_CPP
            else -> CPP
        }
    }
}
