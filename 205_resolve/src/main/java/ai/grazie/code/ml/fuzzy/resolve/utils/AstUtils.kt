/*
 * Parses Java, Kotlin, Python, JavaScript or TypeScript source into a Fleet SyntaxNode tree and
 * answers structural questions about it: the identifier or call at an offset, the declaration
 * whose name token matches an identifier, every call, the enclosing class name, the modifiers and
 * the receiver text of a call. getAst builds the tree that every query takes as its ast or node
 * argument. The Language passed to a query must be the one used to parse, because each query picks
 * node and token types per language. Unsupported languages give null, an empty result or an empty
 * string. Only the two type sets below are shared, and they are read-only.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.asFleetSyntaxNode
import ai.grazie.code.insight.psi.getTextAsStr

import com.intellij.java.syntax.JavaSyntaxDefinition
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.CancellationProvider
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.tree.parse

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.multiplatform.pom.java.LanguageLevel
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.descendantsByOffset
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.PythonSyntaxDefinition
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KotlinParser
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

/**
 * Holds class node types from all five grammars at once, so getClassIdentifier can test a node
 * without being told its language; JavaScript and TypeScript share the JSElementTypes entries.
 */
private val classTypes = setOf(KtNodeTypes.CLASS, JavaSyntaxElementType.CLASS, PyElementTypes.CLASS_DECLARATION, JSElementTypes.CLASS, JSElementTypes.TYPESCRIPT_CLASS)
/**
 * Holds identifier token types across languages in the same way; getClassIdentifier uses it to
 * find a class's name token.
 */
private val identifierTypes = setOf(KtTokens.IDENTIFIER, JavaSyntaxTokenType.IDENTIFIER, PyTokenTypes.IDENTIFIER, JSTokenTypes.IDENTIFIER)


/**
 * Fixes language level JDK_21 for both the lexer and the parser so that they agree on which tokens
 * and constructs exist; the cancellation callback has an empty body.
 */
private fun parseJava(text: CharSequence): SyntaxNode {
    val definition = JavaSyntaxDefinition
    return parse(
        text,
        { definition.createLexer(LanguageLevel.JDK_21) },
        { builder -> definition.parse(LanguageLevel.JDK_21, builder) },
        definition.whitespaces,
        definition.comments,
        { sequenceOf(definition.language) },
        CancellationProvider { },
        null,
        whitespaceOrCommentBindingPolicy = definition.whitespaceOrCommentBindingPolicy
    ).asFleetSyntaxNode { definition.language }
}


/**
 * Builds a new KotlinPsiParser each time a lexer is requested and keeps only its lexer.
 */
private fun createKotlinLexer(): Lexer = KotlinPsiParser().lexer


/**
 * Tags the tree with a fresh SyntaxLanguage("Kotlin") both while parsing and when converting to a
 * Fleet node, rather than taking the language from a syntax definition as the Java and Python
 * paths do.
 */
private fun parseKotlin(text: CharSequence): SyntaxNode {
    return parse(
        text,
        { createKotlinLexer() },
        KotlinParser(false, true)::parse,
        KtTokens.WHITESPACES,
        KtTokens.COMMENTS,
        { sequenceOf(SyntaxLanguage("Kotlin")) },
        CancellationProvider { },
        null
    ).asFleetSyntaxNode { SyntaxLanguage("Kotlin") }
}


/**
 * Uses the parse overload that takes the whole Python definition in place of separate lexer,
 * parser, whitespace and comment arguments.
 */
private fun parsePython(text: CharSequence): SyntaxNode {
    val definition = PythonSyntaxDefinition
    return parse(
        text,
        definition,
        { sequenceOf(definition.language) },
        CancellationProvider { },
        null
    ).asFleetSyntaxNode { definition.language }
}


/**
 * Dispatches on language; JavaScript and TypeScript go through parse2, each with its own PSI
 * parser object. Any other language returns null, so callers must handle a missing tree.
 */
fun getAst(text: String, language: Language): SyntaxNode? {
    return when {
        language == Language.java -> {
            parseJava(text)
        }
        language == Language.kotlin -> {
            parseKotlin(text)
        }
        language == Language.python -> {
            parsePython(text)
        }
        language == Language.javaScript -> {
            parse2(JsxPsiParser(), text)
        }
        language == Language.typeScript -> {
            parse2(TxPsiParser(), text)
        }
        else -> null
    }
}


/**
 * Walks the nodes that descendantsByOffset yields for the offset and returns the first identifier
 * token of the given language. getCallUnderCaret takes the last match from the same kind of
 * sequence instead.
 */
fun getIdentifierAtOffset(ast: SyntaxNode, language: Language, offset: Int) : SyntaxNode?{
    return ast.descendantsByOffset(offset).firstOrNull {
        when {
            language == Language.java -> {it.type == JavaSyntaxTokenType.IDENTIFIER}
            language == Language.kotlin -> {it.type == KtTokens.IDENTIFIER}
            language == Language.python -> {it.type == PyTokenTypes.IDENTIFIER}
            language == Language.javaScript -> {it.type == JSTokenTypes.IDENTIFIER}
            language == Language.typeScript -> {it.type == JSTokenTypes.IDENTIFIER}
            else -> false
        }
    }
}


/**
 * Nested calls such as f(g(x)) with the caret on x match twice; the call that descendantsByOffset
 * yields last is returned.
 */
fun getCallUnderCaret(ast: SyntaxNode, language: Language, caretOffset: Int): SyntaxNode?{
    return ast.descendantsByOffset(caretOffset).lastOrNull {
        when {
            language == Language.java -> {it.type == JavaSyntaxElementType.METHOD_CALL_EXPRESSION}
            language == Language.kotlin -> {it.type == KtNodeTypes.CALL_EXPRESSION}
            language == Language.python -> {it.type == PyElementTypes.CALL_EXPRESSION}
            language == Language.javaScript -> {it.type == JSElementTypes.CALL_EXPRESSION}
            language == Language.typeScript -> {it.type == JSElementTypes.CALL_EXPRESSION}
            else -> false
        }
    }
}


/**
 * Matches declarations by the start and end offsets of their name token, not by text, so a
 * same-named function elsewhere never matches. This only works if definitionIdentifier comes from
 * this same ast.
 */
fun getMethodDeclarationNode(ast: SyntaxNode, language: Language, definitionIdentifier: SyntaxNode?
): SyntaxNode? {
    if (definitionIdentifier == null) return null

    return when {
        language == Language.java ->
                ast.descendants().filter { it.type == JavaSyntaxElementType.METHOD}
                    .firstOrNull { m ->
                        val node = m.findFirstChild(JavaSyntaxTokenType.IDENTIFIER)
                        // Takes the method's first direct IDENTIFIER child as its name; a method
                        // without one is skipped.
                        node != null &&
                                node.startOffset == definitionIdentifier.startOffset &&
                                node.endOffset == definitionIdentifier.endOffset
                        }
        language == Language.kotlin ->
            ast.descendants().filter { it.type == KtNodeTypes.FUN }
                .firstOrNull { m ->
                    val node = m.findFirstChild(KtTokens.IDENTIFIER)
                    node != null &&
                            node.startOffset == definitionIdentifier.startOffset &&
                            node.endOffset == definitionIdentifier.endOffset
                } // no matching function: fall back to the primary constructor next to the identifier
                    ?: definitionIdentifier.parent()?.findFirstChild { node -> node.type == KtNodeTypes.PRIMARY_CONSTRUCTOR }
        // Besides functions, classes and lambda bindings also count as declarations. In square =
        // lambda x: x * x the target square has a lambda sibling, so an identifier at square
        // resolves to that target node.
        language == Language.python ->
            ast.descendants().filter { it.type == PyElementTypes.FUNCTION_DECLARATION || it.type == PyElementTypes.CLASS_DECLARATION ||
                    (it.type == PyElementTypes.TARGET_EXPRESSION && it.parent()?.children()?.any { cc -> cc.type == PyElementTypes.LAMBDA_EXPRESSION } == true)}
                .firstOrNull { m ->
                    m.children()?.any { c -> c.type == PyTokenTypes.IDENTIFIER &&
                            c.startOffset == definitionIdentifier.startOffset &&
                            c.endOffset == definitionIdentifier.endOffset } == true
                }
        // JavaScript and TypeScript share one branch, matching any node type in
        // JSElementTypes.FUNCTIONS whose direct identifier child has the same offsets.
        language == Language.javaScript || language == Language.typeScript ->
            ast.descendants().filter { it.elementTypeIn(JSElementTypes.FUNCTIONS) }
                .firstOrNull { m ->
                    m.children()?.any { c -> c.type == JSTokenTypes.IDENTIFIER &&
                            c.startOffset == definitionIdentifier.startOffset &&
                            c.endOffset == definitionIdentifier.endOffset } == true
                }


        else -> null
    }
}


/**
 * Filtering the descendants sequence is lazy, so the tree is walked only as the caller consumes
 * the result.
 */
fun getFunctionsCalls(ast: SyntaxNode, language: Language): Sequence<SyntaxNode>{
    return when{
        language == Language.java -> ast.descendants().filter { it.type == JavaSyntaxElementType.METHOD_CALL_EXPRESSION }
        language == Language.kotlin -> ast.descendants().filter { it.type == KtNodeTypes.CALL_EXPRESSION }
        language == Language.python -> ast.descendants().filter { it.type == PyElementTypes.CALL_EXPRESSION }
        language == Language.javaScript || language == Language.typeScript ->
            ast.descendants().filter { it.type == JSElementTypes.CALL_EXPRESSION }
        else -> emptySequence()
    }
}


/**
 * Returns "" whenever the declaration is not directly inside a known class node, for example a
 * top-level function. Kotlin FUN -> CLASS_BODY -> CLASS and Python FUNCTION_DECLARATION ->
 * STATEMENT_LIST -> CLASS_DECLARATION each climb one extra level. A Java METHOD sits directly
 * under its CLASS.
 */
fun getClassIdentifier(methodDeclarationNode: SyntaxNode): String {
    var parentClassNode = methodDeclarationNode.parent() ?: return ""
    if(parentClassNode.type in setOf(KtNodeTypes.CLASS_BODY, PyElementTypes.STATEMENT_LIST)) {
        parentClassNode = parentClassNode.parent() ?: return ""
    }
    if (parentClassNode.type !in classTypes) return ""

    return parentClassNode.findFirstChild { node -> node.type in identifierTypes }?.getTextAsStr() ?: ""
}


/**
 * Returns null when a Kotlin, Java or JS declaration has no modifier list, and an empty list for
 * Python and other languages. Kotlin drops whitespace and annotation entries, while the Java and
 * JS branches keep every child's trimmed text.
 */
fun extractModifiers(methodNode: SyntaxNode, language: Language): List<String>? {
    return when {
        language == Language.kotlin -> {
            methodNode.findFirstChild { it.type == KtNodeTypes.MODIFIER_LIST }
            ?.children()
            ?.filter { it.type != KtTokens.WHITE_SPACE && it.type != KtNodeTypes.ANNOTATION_ENTRY }
            ?.map { it.getTextAsStr().trim() }
        }
        language == Language.java -> {
            methodNode.findFirstChild { it.type == JavaSyntaxElementType.MODIFIER_LIST }
                ?.children()
                ?.map { it.getTextAsStr().trim() }
        }
        language == Language.javaScript || language == Language.typeScript -> {
            methodNode.findFirstChild { it.type == JSElementTypes.ATTRIBUTE_LIST }
                ?.children()
                ?.map { it.getTextAsStr().trim() }
        }
        else -> emptySequence()
    }?.toList()
}


/**
 * Every language branch starts from the call node's children, except Kotlin, which starts from the
 * node's grandparent. Each branch returns "" when the expected shape is absent.
 */
fun getObjectIdentifier(node: SyntaxNode, language: Language): String{
    if (language == Language.java){
        if(node.children().any()) {
            var objIdentifier = node.children().first()
            if (objIdentifier.type == JavaSyntaxElementType.REFERENCE_EXPRESSION) {
                // Repeatedly steps into the last child while the current node has a direct DOT
                // child. An unqualified reference has no dot, so its whole text is returned
                // unchanged.
                while (objIdentifier.findFirstChild { it.type == JavaSyntaxTokenType.DOT } != null) {
                    objIdentifier = objIdentifier.children().last()
                }
                return objIdentifier.getTextAsStr()
            }
        }
    }
    else if (language == Language.kotlin){
        // the call's grandparent is the dot-qualified expression holding the receiver
        val dotQualifiedExpr= node.parent()?.parent()
        if (dotQualifiedExpr != null && dotQualifiedExpr.children().any()) {
            var objIdentifier = dotQualifiedExpr.children().first()
            // Descends through nested dot-qualified nodes. When the last child is a call, it moves
            // to the receiver (first child); otherwise it moves to the selector (last child). It
            // stops at the first node that is not dot-qualified.
            while (objIdentifier.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION) {
                objIdentifier =
                    if (objIdentifier.children().last().type == KtNodeTypes.CALL_EXPRESSION) objIdentifier.children().first()
                    else objIdentifier.children().last()
            }
            return objIdentifier.getTextAsStr()
        }
    }
    else if (language == Language.python){
        if(node.children().any()) {
            val preDotExpr = node.children().first()
            // A callee that is itself a call, as in f()(), yields "". Otherwise the callee's first
            // direct identifier token is returned, or "" if it has none.
            if (preDotExpr.type != PyElementTypes.CALL_EXPRESSION) {
                val idNode = preDotExpr.findFirstChild { node -> node.type == PyTokenTypes.IDENTIFIER }
                return idNode?.getTextAsStr() ?: ""
            }
        }
    }
    else if (language == Language.javaScript || language == Language.typeScript){
        if(node.children().any()) {
            val preDotExpr = node.children().first()
            // Class expressions are skipped. For other callees the first direct JS identifier
            // token is returned, the same way as the Python branch.
            if (preDotExpr.type != JSElementTypes.CLASS_EXPRESSION) {
                val idNode = preDotExpr.findFirstChild { node -> node.type == JSTokenTypes.IDENTIFIER }
                return idNode?.getTextAsStr() ?: ""
            }
        }
    }
    // Reached when the node has no children, when a Java callee is not a reference expression,
    // when Kotlin has no grandparent, or for any other language.
    return ""
}
