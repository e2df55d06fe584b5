/*
 * Answers Kotlin syntax queries from a generic AST: each query first gets the file's tree from
 * ast, gives an empty or null result when none exists, and leaves spotting directives and
 * rendering declarations to the three abstract members.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.insight.model.AstAPI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull

/**
 *
 * [KotlinSyntaxProvider] implementation based on [AstAPI] abstraction
 */
interface KotlinAstAPI<Path : Any, AstNode> : KotlinSyntaxProvider<Path>, AstAPI<Path, AstNode> {
    override suspend fun getPackageName(file: Path): String? {
        val ast = ast(file) ?: return null
        val packageDirective = findFirstChild(ast) { isPackageDirective(it) } ?: return null
        val directiveText = textAsString(packageDirective) ?: return null
        // For text "package a.b;" this yields "a.b": the keyword is dropped, then spaces, then a
        // trailing semicolon.
        return directiveText.substringAfter("package").trim().trim(';')
    }

    override suspend fun collectImports(file: Path): Flow<String> {
        val ast = ast(file) ?: return emptyFlow()

        // Emits each non-star import's full directive text, skipping nodes whose text is null.
        return descendants(ast)
            .filter { isNonStarImportDirective(it) }
            .mapNotNull { node -> textAsString(node) }
    }

    override suspend fun collectDeclarations(file: Path, options: DeclarationOptions): String {
        val ast = ast(file) ?: return ""
        return collectDeclarations(ast, options)
    }

    fun isPackageDirective(node: AstNode): Boolean
    fun isNonStarImportDirective(node: AstNode): Boolean
    /**
     * Renders the declarations of an already parsed tree as one string.
     */
    fun collectDeclarations(ast: AstNode, settings: DeclarationOptions): String
}
