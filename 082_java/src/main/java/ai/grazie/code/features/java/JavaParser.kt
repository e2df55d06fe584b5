/*
 * Builds a Parser that runs the platform syntax parser over the given text with the Java syntax
 * definition, using Java as both the start language and the only parent language, and wraps the
 * resulting tree as a Fleet syntax node tagged with Java.
 */
package ai.grazie.code.features.java

import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.fleet.asFleetSyntaxNode

import com.intellij.java.syntax.JavaSyntaxDefinition
import com.intellij.platform.syntax.tree.parse

/**
 * Parses Java code into {@link SyntaxNode}
 */
@Suppress("FunctionName")
public fun JavaParser(): Parser {
    return Parser { content, indicatorProvider ->
        parse(
            chars = content,
            syntaxDefinition = JavaSyntaxDefinition,
            startLanguage = JavaSyntaxDefinition.language,
            parentLanguageSequence = { sequenceOf(JavaSyntaxDefinition.language) },
            indicatorProvider,
            null
        ).asFleetSyntaxNode { JavaSyntaxDefinition.language }
    }
}
