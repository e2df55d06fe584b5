/*
 * Walks the top-level nodes of a syntax tree and turns each Java, Kotlin or Python import
 * statement into an ImportInfo. Each ImportInfo holds a module path, a flag for whole-module
 * imports and one ImportItem with the imported name and an optional alias. Each language branch
 * filters nodes by type, digs into their children with findFirstChild, and drops any statement
 * that lacks an expected child. It then hands the collected list to groupImports.
 */
package ai.grazie.code.features.resolve.ml.utils

import ai.grazie.code.features.resolve.ml.features.ImportInfo
import ai.grazie.code.features.resolve.ml.features.ImportItem
import ai.grazie.code.files.model.Language
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal object ImportInfoExtractor {
    /**
     * Extracts imports from the tree and groups them.
     * @param ast the root tree node
     * @param language Java, Kotlin and Python are supported; any other language gives an empty list
     */
    fun extract(ast: SyntaxNode, language: Language): List<ImportInfo> = when (language) {
        // Java imports are looked for only inside BASIC_IMPORT_LIST nodes that are direct children
        // of the root.
        Language.java -> ast.children()
            .filter { it.type == JavaElementType.BASIC_IMPORT_LIST }
            .flatMap { it.children().filter { it.type == JavaElementType.IMPORT_STATEMENT } }
            .mapNotNull {
                // The reference node is matched by its type's string name rather than by a type
                // constant; a statement without one is skipped.
                val referenceNode = it.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: return@mapNotNull null
                // An on-demand import names the whole package, with no item.
                if (it.findFirstChild { it.type == JavaTokenType.ASTERISK } != null) {
                    // For a star import, the module is the whole reference text, and the single
                    // item has an empty name because no member is named.
                    return@mapNotNull ImportInfo(module = referenceNode.text.toString(), importAll = true, items = listOf(ImportItem(importedItem = "", rename = null)))
                }
                // The module is the nested qualifier reference, so for a.b.C whose qualifier a.b
                // is itself a reference node the module is a.b; a reference with no such qualifier
                // is dropped.
                val packageStrNode = referenceNode.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: return@mapNotNull null
                val module = packageStrNode.text.toString()
                val item = referenceNode.findFirstChild { it.type == JavaTokenType.IDENTIFIER } ?: return@mapNotNull null
                // Java has no import aliases, so rename is always null here.
                ImportInfo(
                    module = module,
                    importAll = false,
                    items = listOf(ImportItem(importedItem = item.text.toString(), rename = null)),
                )
            }
            .toList()
            .let { groupImports(it) }

        // Kotlin directives are read only from IMPORT_LIST nodes directly under the root.
        Language.kotlin -> ast.children()
            .filter { it.type == KtNodeTypes.IMPORT_LIST }
            .flatMap { it.children().filter { it.type == KtNodeTypes.IMPORT_DIRECTIVE } }
            .mapNotNull {
                // Directives whose path is not a dot-qualified expression are dropped.
                val dotExpr = it.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: return@mapNotNull null
                // The module comes from a nested dot-qualified expression, so for a.b.c it is a.b,
                // while a two-segment path such as a.b has no nested one and is dropped.
                val packageStrNode = dotExpr.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: return@mapNotNull null
                val module = packageStrNode.text.toString()
                val item = dotExpr.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } ?: return@mapNotNull null
                // importAll is true when a MUL token appears directly under the directive; rename
                // is the identifier inside IMPORT_ALIAS, or null when there is no alias.
                ImportInfo(
                    module = module,
                    importAll = it.findFirstChild { it.type == KtTokens.MUL } != null,
                    items = listOf(
                        ImportItem(
                            importedItem = item.text.toString(),
                            rename = it.findFirstChild { it.type == KtNodeTypes.IMPORT_ALIAS }
                                ?.findFirstChild { it.type == KtTokens.IDENTIFIER }?.text?.toString(),
                        )
                    ),
                )
            }
            .toList()
            .let { groupImports(it) }

        // Only top-level statements are scanned, so imports nested inside functions or classes are
        // not collected.
        Language.python -> {
            val importStatements = ast.children()
                .filter {
                    it.type == PyElementTypes.IMPORT_STATEMENT ||
                            it.type == PyElementTypes.FROM_IMPORT_STATEMENT
                }
            importStatements.flatMap { stmt ->
                val importElements = stmt.children()
                    .filter {
                        it.type == PyElementTypes.IMPORT_ELEMENT ||
                                it.type == PyElementTypes.STAR_IMPORT_ELEMENT
                    }
                // Any type other than IMPORT_STATEMENT can only be FROM_IMPORT_STATEMENT, given
                // the filter above.
                when (stmt.type) {
                    PyElementTypes.IMPORT_STATEMENT -> importElements.mapNotNull {
                        val referenceExpression =
                            it.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: return@mapNotNull null
                        // When the reference has no qualifier, its identifier serves as the
                        // module, so a plain import of os gives the module os.
                        val packageNode =
                            referenceExpression
                                .findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                                ?: referenceExpression.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                                ?: return@mapNotNull null
                        val module = packageNode.text.toString()
                        val itemName = referenceExpression.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }?.text?.toString() ?: ""
                        // An alias is recorded only when both the as keyword and a target
                        // expression are present.
                        val asNode = it.findFirstChild { it.type == PyTokenTypes.AS_KEYWORD }
                        val aliasNode = it.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }
                        ImportInfo(
                            module = module,
                            importAll = false,
                            items = listOf(
                                ImportItem(
                                    importedItem = itemName,
                                    rename = if (asNode != null && aliasNode != null) aliasNode.text.toString() else null,
                                )
                            ),
                        )
                    }

                    else -> {

                        // A from-import without a reference expression child contributes no
                        // entries at all.
                        val module = stmt.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                            ?: return@flatMap emptySequence()
                        importElements.mapNotNull {
                            // Each imported element becomes its own ImportInfo sharing the
                            // statement's module; a star element sets importAll and leaves the
                            // item name empty.
                            ImportInfo(
                                module = module.text.toString(),
                                importAll = it.type == PyElementTypes.STAR_IMPORT_ELEMENT,
                                items = listOf(
                                    ImportItem(
                                        importedItem = it.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }?.text?.toString() ?: "",
                                        rename = it.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }?.text?.toString(),
                                    )
                                ),
                            )
                        }
                    }
                }
            }
                .toList()
                .let { groupImports(it) }
        }

        else -> emptyList()
    }
}
