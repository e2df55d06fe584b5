/*
 * Extracts Java class, method and annotation-method declarations from syntax nodes as
 * location-plus-text chunks. Depending on the parameters, a match becomes a signature up to its
 * opening brace or body, its full text, or, for large classes, an outline built from the class's
 * leaf tokens. Every result then has the @Override and @NotNull text removed while its location is
 * kept.
 */
package ai.grazie.code.indexing.chunk.java

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants

class JavaCodeDeclarationExtractor<Path>(languageProvider: LanguageProvider<Path>) :
    CodeDeclarationExtractorBase<Path>(languageProvider, { JavaPsiParser() }) {
    override val languages = setOf(Language.Java)
    // Node kinds that produce a declaration; any other node yields an empty sequence.
    private val matchedTypes = TokenSet.create(
        ElementType.CLASS,
        ElementType.METHOD,
        ElementType.ANNOTATION_METHOD
    )

    override fun extractDeclarationsFromNode(
        node: SyntaxNode,
        fileContent: String,
        params: CodeDeclarationExtractor.Parameters
    ): Sequence<CodeDeclarationExtractor.Declaration> {
        // Whichever branch matches, its content passes through removeAnnotations before being
        // rewrapped with the same location.
        return when {
            node.elementTypeIn(matchedTypes) -> {
                when {
                    // A class is shrunk only when withBody and shrinkLargeClass are both set and
                    // its text exceeds 5,000 characters; e.g. a 6,000-character class becomes an
                    // outline, while a 4,000-character one is kept whole by the last branch.
                    params.withBody && params.shrinkLargeClass && node.type == JavaElementType.CLASS && node.getTextAsStr().length > 5_000 -> {
                        extractClassWithDeclarations(node)
                    }

                    !params.withBody -> {
                        // The signature starts where a leading doc comment ends, so the Javadoc is
                        // left out; without one, it starts at the node's own start.
                        val docCommentEndOffset =
                            node.children()
                                .firstOrNull { it.type in listOf(ElementType.DOC_COMMENT) }?.endOffset
                                ?: node.startOffset

                        val startOffset = docCommentEndOffset
                        // A match with no LBRACE or BASIC_CODE_BLOCK child, such as an abstract
                        // method without a body, produces no declaration at all.
                        val endNode = node.children()
                            .firstOrNull { it.type in listOf(ElementType.LBRACE, ElementType.BASIC_CODE_BLOCK) }
                            ?: return emptySequence()
                        Declaration(startOffset.toUInt()..endNode.startOffset.toUInt(), fileContent.substring(startOffset.toInt(), endNode.startOffset.toInt()))
                    }

                    else -> {
                        Declaration(node.startOffset.toUInt()..node.endOffset.toUInt(), node.getTextAsStr())
                    }
                }
            }

            else -> null
        }?.let { sequenceOf(CodeDeclarationExtractor.Declaration(it.location, removeAnnotations(it.content))) }
            ?: emptySequence()
    }

    // Builds a class outline from the leaf tokens outside of code blocks, imports and package statements
    private fun extractClassWithDeclarations(classNode: SyntaxNode): CodeDeclarationExtractor.Declaration =
        classNode.descendants {
            // This predicate excludes package statement, code block and import list nodes. Of the
            // rest, only non-empty leaves are kept, once per start offset, so each token is
            // concatenated once, and the returned location still spans the whole class.
            it.type != JavaElementType.BASIC_PACKAGE_STATEMENT &&
                    it.type != JavaElementType.BASIC_CODE_BLOCK &&
                    it.type != JavaElementType.BASIC_IMPORT_LIST
        }
            .filter { it.children().none() }
            .filter { it.startOffset != it.endOffset }
            .distinctBy { it.startOffset }
            .joinToString("") { it.text }
            .replace(newlineRegex, "\n")
            .trim().let {
                Declaration(classNode.startOffset.toUInt()..classNode.endOffset.toUInt(), it)
            }

    // This is a plain text replacement, so every occurrence of these strings is removed wherever
    // it appears, and the result is then trimmed.
    private fun removeAnnotations(value: String): String {
        return value.replace("@Override", "")
            .replace("@NotNull", "").trim()
    }
}
