/*
 * Extracts the imports of a parsed Java, Kotlin, Python, JavaScript or TypeScript file into
 * records that each hold a package path, a wildcard flag and the imported names with optional
 * aliases. The single entry point has one branch per language. Each branch reads the top-level
 * children of the syntax tree and emits one record per imported name or wildcard. The flat list
 * then goes to a grouping step that merges records sharing a package and wildcard flag. Any other
 * language yields an empty list, and import shapes a branch does not expect are skipped silently.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.features.resolve.ml.features.ImportItem
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode these records only if ImportItem is serializable too.
 */
@Serializable
data class ImportInfo(val packageString: String, val importAll: Boolean, val items: List<ImportItem>) {
    companion object {
        /**
         * Only direct children of ast are inspected, plus one level inside Java and Kotlin import
         * lists, so imports nested deeper than that are never reached.
         */
        fun build(ast: SyntaxNode, language: Language): List<ImportInfo> {
            when (language) {
                Language.java -> {
                    // Only IMPORT_STATEMENT entries are read, so other kinds of entries in an
                    // import list produce no record.
                    val importNodes = ast.children()
                        .filter { it.type == JavaSyntaxElementType.IMPORT_LIST }
                        .flatMap { importList -> importList.children().filter { it.type == JavaSyntaxElementType.IMPORT_STATEMENT } }

                    val importList: MutableList<ImportInfo> = mutableListOf()
                    for (node in importNodes) {
                        // The reference is matched by the type's string name rather than a
                        // constant, and a statement with no such child is skipped.
                        val codeRef = node.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: continue
                        if (node.findFirstChild { it.type == JavaSyntaxTokenType.ASTERISK } != null) {
                            // For `import java.util.*;` the whole reference "java.util" becomes
                            // the package, with a single empty-named item standing for everything
                            // in it.
                            importList.add(ImportInfo(getTextAsStr(codeRef), true, listOf(ImportItem("", null))))
                            continue
                        }
                        // The nested reference is the qualifier. For `import java.util.List;` it
                        // is "java.util", while the identifier below is "List". A single-segment
                        // import has no nested reference and is skipped.
                        val packageStrNode = codeRef.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: continue
                        val packageString = getTextAsStr(packageStrNode)

                        val identifierNode = codeRef.findFirstChild { it.type == JavaSyntaxTokenType.IDENTIFIER } ?: continue
                        val identifier = getTextAsStr(identifierNode)
                        val importAll = codeRef.findFirstChild { it.type == JavaSyntaxTokenType.ASTERISK } != null
                        importList.add(ImportInfo(packageString, importAll, listOf(ImportItem(identifier, null))))
                    }
                    // Grouping turns `import java.util.List;` and `import java.util.Map;` into one
                    // record for "java.util" with items List and Map.
                    return groupImports(importList)
                }

                Language.kotlin -> {
                    val importNodes = ast.children()
                        .filter { it.type == KtNodeTypes.IMPORT_LIST }
                        .flatMap { importList -> importList.children().filter { it.type == KtNodeTypes.IMPORT_DIRECTIVE } }

                    val importList: MutableList<ImportInfo> = mutableListOf()
                    for (node in importNodes) {
                        // A MUL token child marks `import a.b.*`, whose package is the text of the
                        // first qualified or plain reference, here "a.b".
                        if (node.findFirstChild { it.type == KtTokens.MUL } != null) {
                            val wildcardRef = node.findFirstChild {
                                it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION || it.type == KtNodeTypes.REFERENCE_EXPRESSION
                            } ?: continue
                            importList.add(ImportInfo(getTextAsStr(wildcardRef), true, listOf(ImportItem("", null))))
                            continue
                        }
                        val qexpr = node.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: continue
                        // For `import a.b.C` the expression splits into the qualifier "a.b" and
                        // the name "C". When there is no dot, or the qualifier is a single name as
                        // in `import a.C`, the directive is skipped.
                        val packageStrNode = qexpr.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: continue
                        val packageString = getTextAsStr(packageStrNode)

                        // This finds the last segment because the qualifier is a dot-qualified
                        // node, not a reference expression.
                        val identifierNode = qexpr.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } ?: continue
                        val identifier = getTextAsStr(identifierNode)
                        val importAll = node.findFirstChild { it.type == KtTokens.MUL } != null

                        // `import a.b.C as D` records alias "D"; without an alias clause the alias
                        // stays null.
                        val aliasNode = node.findFirstChild { it.type == KtNodeTypes.IMPORT_ALIAS }
                        val aliasIdNode = aliasNode?.findFirstChild { it.type == KtTokens.IDENTIFIER }
                        val alias = aliasIdNode?.let { getTextAsStr(it) }
                        importList.add(ImportInfo(packageString, importAll, listOf(ImportItem(identifier, alias))))
                    }
                    return groupImports(importList)
                }

                Language.python -> {
                    val importList: MutableList<ImportInfo> = mutableListOf()
                    // Plain and from-imports are collected only when they sit directly under the
                    // tree root.
                    val importStmts = ast.children().filter {
                        it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT
                    }

                    for (importStmt in importStmts) {
                        val importElements = importStmt.children().filter {
                            it.type == PyElementTypes.IMPORT_ELEMENT || it.type == PyElementTypes.STAR_IMPORT_ELEMENT
                        }

                        if (importStmt.type == PyElementTypes.IMPORT_STATEMENT) {
                            for (node in importElements) {
                                // Elements with no reference expression are skipped.
                                val refExpr = node.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: continue

                                // Takes the whole direct qualifier, or the name itself when there
                                // is none. `import a.b as c` gives package "a", item "b" and alias
                                // "c", `import a.b.c` gives package "a.b", while `import os` gives
                                // "os" for both.
                                val packageNode = refExpr.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                                    ?: refExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                                    ?: continue
                                val packageString = getTextAsStr(packageNode)

                                val itemNode = refExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                                // A reference with no identifier child of its own gets an empty
                                // item name.
                                val itemName = itemNode?.let { getTextAsStr(it) } ?: ""

                                val asNode = node.findFirstChild { it.type == PyTokenTypes.AS_KEYWORD }
                                val aliasNode = node.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }

                                // The alias is kept only when both the as keyword and a target
                                // expression are present.
                                val alias = if (asNode != null && aliasNode != null) {
                                    getTextAsStr(aliasNode)
                                } else null

                                // Plain imports never set importAll, so `import a.b` and `import
                                // a.c` merge into one record under package "a".
                                importList.add(ImportInfo(packageString, false, listOf(ImportItem(itemName, alias))))
                            }
                        } else {
                            // The first reference child of a from-import is the module, e.g.
                            // "os.path" in `from os.path import join as j`. A statement without
                            // one is skipped whole.
                            val packageRef = importStmt.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: continue
                            val packageString = getTextAsStr(packageRef)

                            for (node in importElements) {
                                val itemNode = node.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                                val itemName = itemNode?.let { getTextAsStr(it) } ?: ""

                                // `from m import *` gives a star element with no reference, so it
                                // becomes an empty-named item with importAll true and is grouped
                                // apart from the named imports of m.
                                val importAll = node.type == PyElementTypes.STAR_IMPORT_ELEMENT

                                val aliasNode = node.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }
                                // Unlike the plain-import branch, any target child is taken as the
                                // alias without checking for the as keyword.
                                val alias = aliasNode?.let { getTextAsStr(it) }

                                importList.add(ImportInfo(packageString, importAll, listOf(ImportItem(itemName, alias))))
                            }
                        }
                    }
                    return groupImports(importList)
                }

                Language.javaScript, Language.typeScript -> {
                    // Every JavaScript and TypeScript record has importAll false, so all imports
                    // from one path merge into a single record.
                    val importDecls =  ast.children().filter { it.type == JSElementTypes.IMPORT_DECLARATION }
                    val importList: MutableList<ImportInfo> = mutableListOf()

                    for (importDecl in importDecls) {
                        val fromClause = importDecl.findFirstChild { it.type == JSElementTypes.FROM_CLAUSE }
                        val packageStrNode = fromClause?.findFirstChild { it.type == JSTokenTypes.STRING_LITERAL }

                        // Side-effect import without a from clause: `import "module"`
                        if (packageStrNode == null) {
                            // The module string is recorded with one empty item; a declaration
                            // with no string literal at all is skipped.
                            val node = importDecl.findFirstChild { it.type == JSTokenTypes.STRING_LITERAL } ?: continue
                            val packageString = getTextAsStr(node)
                            importList.add(ImportInfo(packageString, false, listOf(ImportItem("", null))))
                            continue
                        }

                        val importPath = getTextAsStr(packageStrNode)

                        // Only default bindings and named-import lists add items, and children of
                        // any other type add nothing.
                        for (decl in importDecl.children()) {
                            when (decl.type) {
                                // A default import such as `import x from "m"` records the binding
                                // name x with no alias.
                                JSElementTypes.IMPORTED_BINDING -> {
                                    val identifierNode = decl.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                    val identifier = identifierNode?.let { getTextAsStr(it) } ?: ""

                                    importList.add(ImportInfo(importPath, false, listOf(ImportItem(identifier, null))))
                                }

                                JSElementTypes.NAMED_IMPORTS -> {
                                    val importSpecifiers = decl.children().filter { it.type == JSElementTypes.IMPORT_SPECIFIER }
                                    for (importSpecifier in importSpecifiers) {
                                        val identifierNode = importSpecifier.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                        val identifier = identifierNode?.let { getTextAsStr(it) } ?: ""

                                        // `import { a as b } from "m"` records item "a" with alias
                                        // "b"; the item name comes from the specifier's first
                                        // identifier child.
                                        val specAlias = importSpecifier.findFirstChild { it.type == JSElementTypes.IMPORT_SPECIFIER_ALIAS }
                                        val aliasIdNode = specAlias?.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                        val alias = aliasIdNode?.let { getTextAsStr(it) }
                                        importList.add(ImportInfo(importPath, false, listOf(ImportItem(identifier, alias))))
                                    }
                                }
                            }
                        }
                    }

                    return groupImports(importList)
                }
                else -> return listOf()
            }
        }

        // Merges imports sharing package and wildcard flag, dropping duplicate items.
        private fun groupImports(imports: List<ImportInfo>): List<ImportInfo> =
            imports.groupBy { it.packageString to it.importAll }.map { (key, group) ->
                ImportInfo(key.first, key.second, group.flatMap { it.items }.distinctBy { it.name to it.alias })
            }
    }
}
