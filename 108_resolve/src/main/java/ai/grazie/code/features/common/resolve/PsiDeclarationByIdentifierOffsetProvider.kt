package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.DeclarationByIdentifierOffsetProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.leafByOffset

/**
 * The declaration (of [declarationTypes]) whose name stands at an offset, read from the syntax tree: its text up to
 * its body (a child of [bodyTypes]), or all of it without one.
 */
open class PsiDeclarationByIdentifierOffsetProvider<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
    private val language: Language,
    private val declarationTypes: Set<IElementType>,
    private val bodyTypes: Set<IElementType>,
) : DeclarationByIdentifierOffsetProvider<Path> {
    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun declaration(path: Path, offset: Int): String? {
        val declaration = syntaxNodeProvider.parse(path).leafByOffset(offset)?.ancestors()?.firstOrNull { it.type in declarationTypes }
            ?: return null
        val body = declaration.children().firstOrNull { it.type in bodyTypes }
        return declaration.text.substring(0, (body?.startOffset ?: declaration.endOffset) - declaration.startOffset).trim()
    }
}
