/*
 * Pairs an optional assigned-to reference node with its call node.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal data class AssignmentComponents(val reference: SyntaxNode?, val call: SyntaxNode)
