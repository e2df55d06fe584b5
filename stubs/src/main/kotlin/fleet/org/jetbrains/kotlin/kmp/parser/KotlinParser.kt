// Stands in for the IDE platform's multiplatform Kotlin parser: the same node types and syntax table
// as the Fleet one.
package fleet.org.jetbrains.kotlin.kmp.parser

import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import fleet.org.jetbrains.kotlin.kotlinTable

typealias KtNodeTypes = fleet.org.jetbrains.kotlin.KtNodeTypes

/** The stand-in parses scripts and lazy blocks like any other Kotlin text. */
class KotlinParser(val isScript: Boolean, val isLazy: Boolean) {
    fun parse(builder: SyntaxTreeBuilder) = builder.build(kotlinTable)
}
