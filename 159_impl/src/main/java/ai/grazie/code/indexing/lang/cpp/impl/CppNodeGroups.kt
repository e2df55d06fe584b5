/*
 * Groups C/C++ syntax node types into type declarations and function-like declarations, and tests
 * whether a node carries a body.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import com.obdeza.CppNodes
import com.obdeza.lexer.CppElementType

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

/**
 * Covers classes, structs, unions and enums.
 */
val typeDeclarationNodes: Set<CppElementType> = setOf(
    CppNodes.CLASS_DECLARATION,
    CppNodes.STRUCT_DECLARATION,
    CppNodes.UNION_DECLARATION,
    CppNodes.ENUM_DECLARATION,
)

/**
 * Covers free functions, methods, constructors, destructors and operators.
 */
val functionDeclarationNodes: Set<CppElementType> = setOf(
    CppNodes.FUNCTION_DECLARATION,
    CppNodes.METHOD_DECLARATION,
    CppNodes.CONSTRUCTOR_DECLARATION,
    CppNodes.DESTRUCTOR_DECLARATION,
    CppNodes.OPERATOR_DECLARATION,
)

/**
 * Looks only at direct children, so a BLOCK_LIST nested deeper does not count as a body.
 */
fun SyntaxNode.hasBody(): Boolean = children().any { it.type == CppNodes.BLOCK_LIST }
