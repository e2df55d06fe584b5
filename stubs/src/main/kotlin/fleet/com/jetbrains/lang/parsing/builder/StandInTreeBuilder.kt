// Stands in for the IDE platform's parsers: one generic tree builder. Tokens nest by brackets (and by
// indentation where the table says so); each statement becomes a construct node when a keyword of
// the table starts it, a declaration when it has the shape `Type name(...)` / `Type name = ...`, and
// otherwise an expression whose identifiers become references and calls. No grammar per language.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal sealed class Item {
    abstract val start: Int
    abstract val end: Int
}

internal class Tok(val type: IElementType, override val start: Int, override val end: Int) : Item()

internal class Grp(val open: Tok, val items: List<Item>, val close: Tok?) : Item() {
    override val start get() = open.start
    override val end get() = close?.end ?: items.lastOrNull()?.end ?: open.end
}

internal class Built(val node: SyntaxNode) : Item() {
    override val start get() = node.startOffset
    override val end get() = node.endOffset
}

/**
 * statement() calls checkCancelled once per statement. Its default does nothing, and parse in
 * Parse.kt passes none, so a build there runs to the end, whereas the platform's parsers check for
 * cancellation while they work.
 */
class StandInTreeBuilder(
    private val table: SyntaxTable,
    private val text: CharSequence,
    private val checkCancelled: () -> Unit = {},
) {
    private class Ctx(val classBody: Boolean, val members: IElementType?, val separator: String? = null)
    private class Line(val lineBreak: Item?, val content: List<Item>, val indent: Int) {
        val hasCode get() = content.isNotEmpty()
    }

    private val trivia = setOfNotNull(
        table.whiteSpace, table.lineBreak, table.lineComment, table.lineDocComment,
        table.blockComment, table.docComment, table.shebang,
    )
    private val docComments = setOfNotNull(table.docComment, table.lineDocComment)
    private val spaces = setOf(table.whiteSpace, table.lineBreak)
    private val keywordTypes = table.keywords.values.toSet()
    private val declares = listOfNotNull(table.function, table.method, table.constructor, table.property, table.field).isNotEmpty()
    private val declarations = HashSet<SyntaxNode>()

    fun build(lexer: Lexer): SyntaxNode {
        lexer.start(text, 0, text.length, 0)
        val tokens = ArrayList<Tok>()
        while (true) {
            val type = lexer.getTokenType() ?: break
            tokens += Tok(type, lexer.getTokenStart(), lexer.getTokenEnd())
            lexer.advance()
        }
        val children = statements(nest(tokens), Ctx(classBody = false, members = null))
        return SyntaxNode(table.file, 0, text.length, text, children)
    }

    // ---- tokens and nesting ----

    private fun textOf(item: Item): String = text.subSequence(item.start, item.end).toString()
    private fun isTrivia(item: Item) = item is Tok && item.type in trivia
    private fun isBreak(item: Item) = item is Tok && item.type in spaces && textOf(item).contains('\n')
    private fun isSymbol(item: Item?, vararg symbols: String) =
        item is Tok && item.end - item.start <= 3 && item.type != table.string && textOf(item) in symbols
    private fun isIdentifier(item: Item?) = item is Tok && item.type == table.identifier
    private fun opens(item: Item?, bracket: String) = item is Grp && textOf(item.open) == bracket
    private fun keywordText(item: Item?): String? = (item as? Tok)?.takeIf { it.type in keywordTypes }?.let(::textOf)

    private fun nest(tokens: List<Tok>): List<Item> {
        class Frame(val open: Tok?, val close: String?, val items: MutableList<Item> = ArrayList())
        val stack = mutableListOf(Frame(null, null))
        fun closeUnfinished() {
            val frame = stack.removeAt(stack.lastIndex)
            stack.last().items += Grp(frame.open!!, frame.items, null)
        }
        for (token in tokens) {
            val word = if (token.end - token.start <= 6) textOf(token) else ""
            val keywordClose = if (token.type in keywordTypes) table.keywordBlockEnds[word] else null
            when {
                word in BRACKETS && token.type != table.string -> stack += Frame(token, BRACKETS.getValue(word))
                keywordClose != null -> stack += Frame(token, keywordClose)
                stack.any { it.close == word } && (word in CLOSERS || token.type in keywordTypes) -> {
                    while (stack.last().close != word) closeUnfinished()
                    val frame = stack.removeAt(stack.lastIndex)
                    stack.last().items += Grp(frame.open!!, frame.items, token)
                }
                // An unmatched closer becomes an error node, except `)` in a table with keyword
                // blocks. In the shell table, `case $x in a) echo;; esac` keeps the `)` as a plain
                // token inside the CASE_COMMAND group, where the platform's shell parser would
                // build a CASE_CLAUSE for the pattern.
                word in CLOSERS && !(word == ")" && table.keywordBlocks.isNotEmpty()) ->
                    stack.last().items += Built(node(table.error, listOf(leaf(token)), token.start))
                else -> stack.last().items += token
            }
        }
        while (stack.size > 1) closeUnfinished()
        return stack.single().items
    }

    // ---- nodes ----

    private fun leaf(token: Tok, type: IElementType = token.type) = SyntaxNode(type, token.start, token.end, text)

    private fun node(type: IElementType, children: List<SyntaxNode>, at: Int): SyntaxNode =
        SyntaxNode(type, children.firstOrNull()?.startOffset ?: at, children.lastOrNull()?.endOffset ?: at, text, children)

    private fun wrap(type: IElementType?, children: List<SyntaxNode>, at: Int): List<SyntaxNode> =
        if (type == null || children.isEmpty()) children else listOf(node(type, children, at))

    private fun plain(item: Item): SyntaxNode = when (item) {
        is Tok -> leaf(item)
        is Built -> item.node
        is Grp -> node(table.error, bracketed(item, item.items.map(::plain)), item.start)
    }

    /** The brackets of [group] around [inner], with an empty error node where the closing one is missing. */
    private fun bracketed(group: Grp, inner: List<SyntaxNode>): List<SyntaxNode> =
        listOf(leaf(group.open)) + inner +
            (group.close?.let { listOf(leaf(it)) } ?: listOf(node(table.error, emptyList(), group.end)))

    // ---- statements ----

    private fun statements(items: List<Item>, ctx: Ctx): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        if (table.indentBlocks) {
            suite(lines(items), 0, 0, out, ctx)
        } else {
            var current = ArrayList<Item>()
            fun flush() {
                val trailing = current.takeLastWhile(::isTrivia)
                val body = current.subList(0, current.size - trailing.size)
                if (body.isNotEmpty()) out += statement(body, ctx, first = false)
                trailing.forEach { out += plain(it) }
                current = ArrayList()
            }
            for ((index, item) in items.withIndex()) {
                if (current.isEmpty() && isTrivia(item)) {
                    out += plain(item)
                    continue
                }
                current += item
                if (ctx.separator != null && isSymbol(item, ctx.separator)) {
                    current.removeAt(current.lastIndex)
                    flush()
                    out += plain(item)
                } else if ((isSymbol(item, ";", ";;") || isBreak(item)) && !continues(current, items, index)) flush()
            }
            flush()
        }
        return attachDocComments(groupImports(out))
    }

    /** A line break inside [current] does not end it when the next line continues it. */
    private fun continues(current: List<Item>, items: List<Item>, index: Int): Boolean {
        val last = current.lastOrNull { !isTrivia(it) } ?: return true
        val next = (index + 1 until items.size).firstOrNull { !isTrivia(items[it]) }?.let { items[it] } ?: return false
        val lead = current.firstOrNull { !isTrivia(it) }
        val leadsConstruct = findLead(current) != null
        val awaitsKeywordBlock = next is Grp && keywordText(next.open) != null && current.none { it is Grp && keywordText(it.open) != null }
        if (isSymbol(current.last(), ";", ";;")) return awaitsKeywordBlock && leadsConstruct
        // Statement ends are guessed from the neighbouring tokens, not from a grammar. A line
        // break after `x = a +`, or before `.b()` or before a table keyword such as `else`, does
        // not end the statement. A `{` on the next line joins only after a construct keyword or
        // after a line that has a `(` and no `=`.
        return when {
            isSymbol(last, "=", ",", ".", "&&", "||", "+", "->", "=>", "?", "|", "\\") -> true
            isSymbol(next, ".", "?.", "?:", "&&", "||") -> true
            annotationsOnly(current) -> true
            keywordText(next) in CONTINUATION_KEYWORDS -> true
            // A body on the line below its header: `class A` / `{`.
            opens(next, "{") && current.none { opens(it, "{") } && !isSymbol(last, ";") -> leadsConstruct || declarationShape(current)
            awaitsKeywordBlock -> leadsConstruct || keywordText(lead) != null
            else -> false
        }
    }

    /** `@Name(...)` lines (not `#![...]`) stand before the declaration they annotate. */
    private fun annotationsOnly(items: List<Item>): Boolean {
        val code = items.filterNot(::isTrivia)
        return (isSymbol(code[0], table.annotationStart) || opens(code[0], table.annotationStart)) && !isSymbol(code.getOrNull(1), "!") &&
            code.all { isSymbol(it, table.annotationStart, ".") || isIdentifier(it) || opens(it, "(") || opens(it, "[") }
    }

    private fun declarationShape(items: List<Item>): Boolean = declares &&
        items.any { opens(it, "(") } && items.none { isSymbol(it, "=") }

    private fun statement(items: List<Item>, ctx: Ctx, first: Boolean): List<SyntaxNode> {
        checkCancelled()
        ctx.members?.let { return listOf(declaration(it, items, nameAt = null, Construct(it), ctx)) }
        findLead(items)?.let { lead ->
            val construct = table.constructs.getValue(textOf(items[lead]))
            return listOf(declaration(construct.type, items, lead, construct, ctx, keywordAt = lead))
        }
        typedDeclaration(items, ctx)?.let { return listOf(it) }
        val code = items.filterNot(::isTrivia)
        if (code.size == 1 && code[0].let { it is Tok && it.type == table.preprocessor }) return items.map(::plain)
        if (table.annotation != null && (isSymbol(code[0], table.annotationStart) || opens(code[0], table.annotationStart))) {
            return wrap(table.statement, annotations(items, ctx), items[0].start)
        }
        if (first && table.docString != null && code.size == 1 && code[0].let { it is Tok && it.type == table.string }) {
            return wrap(table.statement, wrap(table.literal, listOf(leaf(code[0] as Tok, table.docString)), code[0].start), code[0].start)
        }
        val assign = items.indexOfFirst { isSymbol(it, "=") }
        if (assign > 0 && (table.assignmentStatement != null || table.assignmentExpression != null)) {
            val target = assignmentTarget(items.subList(0, assign), ctx)
            val parts = target + leaf(items[assign] as Tok) + expression(items.subList(assign + 1, items.size), ctx)
            table.assignmentStatement?.let { return listOf(node(it, parts, items[0].start)) }
            return wrap(table.statement, listOf(node(table.assignmentExpression!!, parts, items[0].start)), items[0].start)
        }
        val nodes = expression(items, ctx, statementLevel = true)
        return wrap(if (items.any { it is Built }) table.compound else table.statement, nodes, items[0].start)
    }

    private fun assignmentTarget(items: List<Item>, ctx: Ctx): List<SyntaxNode> {
        val target = table.assignmentTarget ?: return expression(items, ctx)
        if (items.all { isIdentifier(it) || isSymbol(it, ",") || isTrivia(it) }) {
            return items.map { if (isIdentifier(it)) node(target, listOf(leaf(it as Tok)), it.start) else plain(it) }
        }
        val leading = items.takeWhile(::isTrivia)
        val trailing = items.drop(leading.size).takeLastWhile(::isTrivia)
        val code = items.subList(leading.size, items.size - trailing.size)
        return leading.map(::plain) + node(target, expression(code, ctx), code[0].start) + trailing.map(::plain)
    }

    /** The index of the keyword that starts a construct, looking past modifiers and annotations. */
    private fun findLead(items: List<Item>): Int? {
        for ((index, item) in items.withIndex()) {
            if (isTrivia(item) || item is Grp && !opens(item, "{")) continue
            if (item !is Tok || item.type == table.string || item.type == table.number || isSymbol(item, "=", ";", ":=", ".")) return null
            val previous = items.subList(0, index).lastOrNull { !isTrivia(it) }
            if (textOf(item) in table.constructs && !isSymbol(previous, ".", "::")) return index
        }
        return null
    }

    /** `Type name(...)`, `Type name = ...` and `Type name { ... }` declarations, which start with no keyword. */
    private fun typedDeclaration(items: List<Item>, ctx: Ctx): SyntaxNode? {
        if (!declares) return null
        val code = items.filterNot(::isTrivia)
        val paren = code.indexOfFirst { opens(it, "(") }
        val assign = code.indexOfFirst { isSymbol(it, "=") }
        val brace = code.indexOfFirst { opens(it, "{") }
        // A keyword-less statement counts as a declaration by where its first `(`, `=` and `{`
        // fall. With the C# table, `List<String> names = load();` at top level takes `names` (just
        // before the `=`) as the name and `List<String>` as its type, and becomes a local
        // variable. `foo(x);` has no type before `foo` and no body, so it returns null and stays a
        // call.
        val nameIndex = when {
            paren > 0 && (assign < 0 || assign > paren) && (brace < 0 || brace > paren) -> paren - 1
            assign > 0 -> assign - 1
            brace > 0 && ctx.classBody -> brace - 1
            else -> code.lastIndex.takeIf { it > 0 && isSymbol(code.last(), ";").not() } ?: (code.lastIndex - 1)
        }
        val name = code.getOrNull(nameIndex)
        if (nameIndex < 0 || !isIdentifier(name)) return null
        val before = code.subList(0, nameIndex).filterNot { isSymbol(it, "::", "~", "*", "&") || isIdentifier(it) && isSymbol(code.getOrNull(code.indexOf(it) + 1), "::") }
        if (before.any { (it is Tok && (it.type == table.string || it.type == table.number || isSymbol(it, ".", "=", "+", "-", "?.", "!", "(")) ) || keywordText(it) in NOT_DECLARATIONS }) return null
        val hasType = before.any { (isIdentifier(it) || keywordText(it) != null) && textOf(it) !in MODIFIERS } || before.any { isSymbol(it, "<", ">", "[", "]") }
        val construct = when {
            nameIndex == paren - 1 -> {
                val after = code.getOrNull(paren + 1)
                val hasBody = code.drop(paren + 1).any { opens(it, "{") }
                val destructor = isSymbol(code.getOrNull(nameIndex - 1), "~")
                if (!hasBody && !(table.typeBeforeName && (hasType || ctx.classBody))) return null
                if (after != null && !opens(after, "{") && after !is Tok) return null
                if (isSymbol(after, "+", "-", "*", "/", ".", "?.", "==", "!=", "<", "&&", "||", ",")) return null
                when {
                    destructor -> table.destructor
                    ctx.classBody && !hasType -> table.constructor ?: table.method ?: table.function
                    ctx.classBody -> table.method ?: table.function
                    table.typeBeforeName && !hasType -> null
                    else -> table.function
                }
            }
            !hasType -> null
            nameIndex == brace - 1 -> table.property
            ctx.classBody -> table.field
            else -> table.localVariable
        } ?: return null
        return declaration(construct.type, items, items.indexOf(name), construct, ctx)
    }

    /** A construct node: modifiers, the keyword, the declared name and the header, body or initializer. */
    private fun declaration(type: IElementType, items: List<Item>, nameAt: Int?, construct: Construct, ctx: Ctx, keywordAt: Int? = null): SyntaxNode {
        val children = ArrayList<SyntaxNode>()
        val headStart = keywordAt ?: nameAt?.let { nameStart(items, it) } ?: 0
        val head = items.subList(0, headStart)
        val modifiersEnd = if (keywordAt != null) head.size else head.indexOfFirst { !isModifier(it) }.let { if (it < 0) head.size else it }
        val modifiers = head.subList(0, modifiersEnd)
        val modifierTrivia = modifiers.takeLastWhile(::isTrivia)
        children += wrap(table.modifierList, annotations(modifiers.subList(0, modifiers.size - modifierTrivia.size), ctx), head.firstOrNull()?.start ?: 0)
        modifierTrivia.forEach { children += plain(it) }
        head.subList(modifiersEnd, head.size).forEach { children += if (isIdentifier(it)) listOf(reference(table.typeReference, it as Tok)) else plainExpression(it, ctx) }
        var nodeType = type
        val rest = if (keywordAt != null) {
            children += leaf(items[keywordAt] as Tok)
            items.subList(keywordAt + 1, items.size)
        } else items.subList(headStart, items.size)
        val explicitName = if (nameAt != null && keywordAt == null) 0..(nameAt - headStart) else null
        children += if (construct.expression) expression(rest, ctx) else header(rest, construct, ctx, explicitName, construct.named) { nodeType = it }
        val result = node(nodeType, children, items[0].start)
        declarations += result
        return result
    }

    private fun isModifier(item: Item) = isTrivia(item) || keywordText(item)?.let { it in MODIFIERS } == true ||
        (item is Tok && textOf(item) in MODIFIERS) || isSymbol(item, table.annotationStart) || item is Grp && !opens(item, "{")

    private fun nameStart(items: List<Item>, nameAt: Int): Int {
        var start = nameAt
        while (start >= 2 && isSymbol(items[start - 1], "::") && isIdentifier(items[start - 2])) start -= 2
        if (start >= 1 && isSymbol(items[start - 1], "~")) start--
        return start
    }

    /** Annotations (`@Name(...)`, `#[...]`) among modifiers become annotation nodes. */
    private fun annotations(items: List<Item>, ctx: Ctx): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        var i = 0
        while (i < items.size) {
            val item = items[i]
            if (opens(item, table.annotationStart) && table.annotation != null) {
                out += node(table.annotation, plainExpression(item, ctx), item.start)
                i++
            } else if (isSymbol(item, table.annotationStart) && table.annotation != null) {
                var end = i + 1
                val inner = isSymbol(items.getOrNull(end), "!")
                if (inner) end++
                while (isIdentifier(items.getOrNull(end)) || isSymbol(items.getOrNull(end), ".") || opens(items.getOrNull(end), "[")) end++
                if (opens(items.getOrNull(end), "(")) end++
                out += node(if (inner) table.innerAnnotation!! else table.annotation, items.subList(i, end).flatMap { plainExpression(it, ctx) }, item.start)
                i = end
            } else {
                out += plainExpression(item, ctx)
                i++
            }
        }
        return out
    }

    /** The part of a construct after its keyword (or starting at its name when [nameAt] is given). */
    private fun header(
        items: List<Item>, construct: Construct, ctx: Ctx, nameSpan: IntRange?, named: Boolean, retype: (IElementType) -> Unit,
    ): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        var nameDone = !named
        var paramsDone = false
        var angles = 0
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val isName = !nameDone && if (nameSpan != null) i == nameSpan.first else
                isIdentifier(item) && angles == 0 && !isSymbol(items.getOrNull(i + 1), ".")
            when {
                isName -> {
                    nameDone = true
                    val end = if (nameSpan != null) nameSpan.last + 1 else i + 1
                    val nameNodes = wrap(construct.nameWrapper, items.subList(i, end).map(::plain), item.start)
                    if (construct.spec != null) {
                        val tail = header(items.subList(end, items.size), construct, ctx, null, false, retype)
                        out += node(construct.spec, nameNodes + tail, item.start)
                        return out
                    }
                    out += nameNodes
                    i = end
                    continue
                }
                isTrivia(item) -> out += plain(item)
                isSymbol(item, "=") -> {
                    out += leaf(item as Tok)
                    out += expression(items.subList(i + 1, items.size), ctx)
                    return out
                }
                !nameDone && opens(item, "(") && construct.receiver != null -> {
                    retype(construct.receiver)
                    out += parameters(item as Grp, construct.params, ctx)
                }
                opens(item, "(") && !paramsDone && construct.params != null -> {
                    paramsDone = true
                    out += wrap(construct.paramsWrapper, parameters(item as Grp, construct.params, ctx), item.start)
                }
                opens(item, "{") -> out += body(item as Grp, construct)
                item is Grp && keywordText(item.open) != null -> out += group(item, ctx)
                item is Tok && textOf(item) in table.expressionConstructs && !isSymbol(items.getOrNull(i - 1), ".") -> {
                    out += expression(items.subList(i, items.size), ctx)
                    return out
                }
                isSymbol(item, "<") -> { angles++; out += plain(item) }
                isSymbol(item, ">") -> { angles--; out += plain(item) }
                isIdentifier(item) -> out += reference(table.typeReference, item as Tok)
                else -> out += plainExpression(item, ctx)
            }
            i++
        }
        return out
    }

    private fun body(group: Grp, construct: Construct): List<SyntaxNode> {
        val inner = bracketed(group, statements(group.items, Ctx(construct.classLike, construct.members, construct.memberSeparator)))
        return if (construct.body == null) inner else listOf(node(construct.body, inner, group.start))
    }

    private fun parameters(group: Grp, type: IElementType?, ctx: Ctx): List<SyntaxNode> {
        if (type == table.arguments) return arguments(group, ctx)
        val inner = commaSeparated(group.items) { part ->
            val code = part.filterNot(::isTrivia)
            val assign = code.indexOfFirst { isSymbol(it, "=") }.let { if (it < 0) code.size else it }
            val name = if (table.typeBeforeName) code.subList(0, assign).lastOrNull(::isIdentifier) else code.firstOrNull(::isIdentifier)
            val nodes = ArrayList<SyntaxNode>()
            var afterAssign = false
            for (item in part) {
                when {
                    afterAssign -> nodes.addAll(plainExpression(item, ctx))
                    item === name -> nodes += wrap(table.parameterName, listOf(leaf(item as Tok)), item.start)
                    isIdentifier(item) -> nodes += reference(table.typeReference, item as Tok)
                    else -> {
                        afterAssign = isSymbol(item, "=")
                        nodes.addAll(plainExpression(item, ctx))
                    }
                }
            }
            wrap(table.parameter, nodes, part[0].start)
        }
        return wrap(type, bracketed(group, inner), group.start)
    }

    private fun arguments(group: Grp, ctx: Ctx): List<SyntaxNode> {
        val inner = commaSeparated(group.items) { wrap(table.argument, expression(it, ctx), it[0].start) }
        return wrap(table.arguments, bracketed(group, inner), group.start)
    }

    /** Splits [items] at top-level commas; trivia around each part stays outside of it. */
    private fun commaSeparated(items: List<Item>, part: (List<Item>) -> List<SyntaxNode>): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        var current = ArrayList<Item>()
        fun flush() {
            val leading = current.takeWhile(::isTrivia)
            val trailing = current.drop(leading.size).takeLastWhile(::isTrivia)
            leading.forEach { out += plain(it) }
            val code = current.subList(leading.size, current.size - trailing.size)
            if (code.isNotEmpty()) out += part(code)
            trailing.forEach { out += plain(it) }
            current = ArrayList()
        }
        for (item in items) {
            if (isSymbol(item, ",")) {
                flush()
                out += plain(item)
            } else current += item
        }
        flush()
        return out
    }

    // ---- expressions ----

    private fun reference(type: IElementType?, token: Tok): SyntaxNode =
        type?.let { node(it, listOf(leaf(token)), token.start) } ?: leaf(token)

    private fun plainExpression(item: Item, ctx: Ctx): List<SyntaxNode> = expression(listOf(item), ctx)

    private fun expression(items: List<Item>, ctx: Ctx, statementLevel: Boolean = false): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        var previous: Item? = null
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val construct = (item as? Tok)?.let { table.expressionConstructs[textOf(it)] }
            val arrow = items.subList(i + 1, items.size).indexOfFirst { !isTrivia(it) }.let { if (it < 0) -1 else i + 1 + it }
            when {
                construct != null && !isSymbol(previous, ".") -> {
                    out += declaration(construct.type, items.subList(i, items.size), null, construct, ctx, keywordAt = 0)
                    return out
                }
                table.arrowFunction != null && (opens(item, "(") || isIdentifier(item)) && isSymbol(items.getOrNull(arrow), "=>") -> {
                    out += arrowFunction(items, i, arrow, ctx)
                    return out
                }
                isIdentifier(item) -> {
                    i = primary(items, i, ctx, out)
                    previous = items[i - 1]
                    continue
                }
                item is Tok && item.type == table.string -> out += wrap(table.literal, listOf(leaf(item)), item.start)
                opens(item, "{") -> {
                    val isBlock = statementLevel && (previous == null || previous is Grp || keywordText(previous) != null || isSymbol(previous, "=>"))
                    out += group(item as Grp, ctx, if (isBlock) table.block else table.lambda ?: table.block)
                }
                item is Grp -> out += group(item, ctx)
                else -> out += plain(item)
            }
            if (!isTrivia(item)) previous = item
            i++
        }
        return out
    }

    private fun arrowFunction(items: List<Item>, start: Int, arrow: Int, ctx: Ctx): SyntaxNode {
        val params = items[start]
        val children = ArrayList<SyntaxNode>()
        children += if (params is Grp) parameters(params, table.arrowParameters, ctx)
        else wrap(table.arrowParameters, wrap(table.parameter, listOf(leaf(params as Tok)), params.start), params.start)
        items.subList(start + 1, arrow + 1).forEach { children += plain(it) }
        val body = items.subList(arrow + 1, items.size)
        val bodyStart = body.indexOfFirst { !isTrivia(it) }
        if (bodyStart >= 0 && opens(body[bodyStart], "{")) {
            body.subList(0, bodyStart).forEach { children += plain(it) }
            children += group(body[bodyStart] as Grp, ctx, table.block)
            children += expression(body.subList(bodyStart + 1, body.size), ctx)
        } else children += expression(body, ctx)
        return node(table.arrowFunction!!, children, items[start].start)
    }

    private fun group(group: Grp, ctx: Ctx, braces: IElementType? = table.lambda ?: table.block): List<SyntaxNode> {
        val keyword = keywordText(group.open)
        return when {
            keyword != null -> listOf(node(table.keywordBlocks.getValue(keyword).second, bracketed(group, statements(group.items, ctx)), group.start))
            opens(group, "{") -> wrap(braces, bracketed(group, statements(group.items, Ctx(false, null))), group.start)
            else -> bracketed(group, expression(group.items, ctx))
        }
    }

    /** A reference at [start] with what follows it: selections (`a.b`), calls and a trailing lambda. */
    private fun primary(items: List<Item>, start: Int, ctx: Ctx, out: MutableList<SyntaxNode>): Int {
        var current = reference(table.reference, items[start] as Tok)
        var i = start + 1
        while (true) {
            val next = items.getOrNull(i)
            when {
                opens(next, "(") && table.call != null -> {
                    val parts = (listOf(current) + arguments(next as Grp, ctx)).toMutableList()
                    i++
                    if (opens(items.getOrNull(i), "{") && table.lambda != null) parts += group(items[i++] as Grp, ctx)
                    current = node(table.call, parts, current.startOffset)
                }
                opens(next, "{") && table.lambda != null && table.call != null && current.type == table.reference -> {
                    current = node(table.call, listOf(current) + group(next as Grp, ctx), current.startOffset)
                    i++
                }
                isSymbol(next, ".") && isIdentifier(items.getOrNull(i + 1)) -> {
                    current = if (table.dotQualified != null) {
                        val selected = ArrayList<SyntaxNode>()
                        val after = primarySelector(items, i + 1, ctx, selected)
                        node(table.dotQualified, listOf(current, leaf(next as Tok)) + selected, current.startOffset).also { i = after }
                    } else {
                        i += 2
                        node(table.reference ?: table.identifier, listOf(current, leaf(next as Tok), leaf(items[i - 1] as Tok)), current.startOffset)
                    }
                }
                else -> break
            }
        }
        out += current
        return i
    }

    /** The selector of a dot-qualified expression: a reference, or a call of it. */
    private fun primarySelector(items: List<Item>, start: Int, ctx: Ctx, out: MutableList<SyntaxNode>): Int {
        val reference = reference(table.reference, items[start] as Tok)
        var i = start + 1
        val parts = mutableListOf(reference)
        if (opens(items.getOrNull(i), "(") && table.call != null) parts += arguments(items[i++] as Grp, ctx)
        if (opens(items.getOrNull(i), "{") && table.lambda != null && table.call != null) parts += group(items[i++] as Grp, ctx)
        out += if (parts.size == 1) reference else node(table.call!!, parts, reference.startOffset)
        return i
    }

    // ---- indentation ----

    private fun lines(items: List<Item>): List<Line> {
        val lines = ArrayList<Line>()
        var lineBreak: Item? = null
        var current = ArrayList<Item>()
        fun flush() {
            val first = current.firstOrNull()?.start ?: 0
            // The indent is the number of characters before the line's first item, so a tab counts
            // as one, like a space. Python's tokenizer moves a tab to the next multiple of eight
            // columns, so mixed tabs and spaces can nest differently here.
            val lineStart = (first - 1 downTo 0).firstOrNull { text[it] == '\n' }?.plus(1) ?: 0
            lines += Line(lineBreak, current, first - lineStart)
        }
        for (item in items) {
            if (isBreak(item)) {
                flush()
                lineBreak = item
                current = ArrayList()
            } else current += item
        }
        flush()
        return lines
    }

    /** Adds the statements of the lines from [from] that are indented at least [indent]; returns the next line. */
    private fun suite(lines: List<Line>, from: Int, indent: Int, out: MutableList<SyntaxNode>, ctx: Ctx): Int {
        var i = from
        val decorators = ArrayList<Item>()
        var first = true
        while (i < lines.size) {
            val line = lines[i]
            val code = line.content.filterNot(::isTrivia)
            if (i > from) {
                val nextCode = (i until lines.size).firstOrNull { lines[it].content.any { item -> !isTrivia(item) } }
                if (nextCode == null && code.isEmpty() && indent > 0) return i
                if (nextCode != null && lines[nextCode].indent < indent) return i
                if (decorators.isEmpty()) line.lineBreak?.let { out += plain(it) } else line.lineBreak?.let { decorators += it }
            }
            i++
            if (code.isEmpty()) {
                line.content.forEach { out += plain(it) }
                continue
            }
            if (isSymbol(code[0], table.annotationStart)) {
                decorators += line.content
                continue
            }
            val prefix = decorators.toList()
            var content: List<Item> = prefix + line.content
            decorators.clear()
            val colon = line.content.indexOfFirst { isSymbol(it, ":") }
            val opensBody = colon >= 0 && (findLead(line.content) != null || keywordText(code[0]) != null)
            if (opensBody && code.last() === line.content[colon]) {
                val next = (i until lines.size).firstOrNull { lines[it].content.any { item -> !isTrivia(item) } }
                if (next != null && lines[next].indent > line.indent) {
                    val bodyBreak = lines[i].lineBreak
                    val body = ArrayList<SyntaxNode>()
                    i = suite(lines, i, lines[next].indent, body, ctx)
                    content = content + listOfNotNull(bodyBreak) + Built(node(BODY, body, bodyBreak?.end ?: 0))
                }
            } else if (opensBody && line.content.subList(colon + 1, line.content.size).any { !isTrivia(it) }) {
                val bodyItems = line.content.subList(colon + 1, line.content.size)
                val leading = bodyItems.takeWhile(::isTrivia)
                val bodyStatement = statement(bodyItems.drop(leading.size), ctx, first = false)
                content = prefix + line.content.subList(0, colon + 1) + leading + Built(node(BODY, bodyStatement, line.content[colon].end))
            }
            out += statement(retypeBodies(content), ctx, first)
            first = false
        }
        return i
    }

    private val BODY = IElementType("BODY")

    /** Gives indented bodies the type that their construct names (a statement list by default). */
    private fun retypeBodies(items: List<Item>): List<Item> {
        val lead = findLead(items)?.let { table.constructs[textOf(items[it])] }
        val type = lead?.body ?: table.block ?: return items
        return items.map {
            if (it is Built && it.node.type === BODY) Built(node(type, it.node.children.toList(), it.node.startOffset)) else it
        }
    }

    // ---- post-processing ----

    /** Moves doc comments just before a declaration into it. */
    private fun attachDocComments(nodes: List<SyntaxNode>): List<SyntaxNode> {
        if (docComments.isEmpty()) return nodes
        val out = ArrayList<SyntaxNode>()
        for (node in nodes) {
            if (node in declarations) {
                var k = out.size
                while (true) {
                    k -= when {
                        k >= 1 && out[k - 1].type in docComments -> 1
                        k >= 2 && out[k - 1].type in spaces && out[k - 1].text.count { it == '\n' } <= 1 && out[k - 2].type in docComments -> 2
                        else -> break
                    }
                }
                if (k < out.size) {
                    val moved = out.subList(k, out.size).toList()
                    repeat(moved.size) { out.removeAt(out.lastIndex) }
                    val merged = SyntaxNode(node.type, moved.first().startOffset, node.endOffset, text, moved + node.children.toList())
                    declarations += merged
                    out += merged
                    continue
                }
            }
            out += node
        }
        return out
    }

    /** Groups consecutive imports into the table's import list. */
    private fun groupImports(nodes: List<SyntaxNode>): List<SyntaxNode> {
        val listType = table.importList ?: return nodes
        val out = ArrayList<SyntaxNode>()
        var i = 0
        while (i < nodes.size) {
            if (nodes[i].type !in table.importTypes) {
                out += nodes[i++]
                continue
            }
            var end = i + 1
            var j = end
            while (j < nodes.size && (nodes[j].type in trivia || nodes[j].type in table.importTypes)) {
                if (nodes[j].type in table.importTypes) end = j + 1
                j++
            }
            out += node(listType, nodes.subList(i, end), nodes[i].startOffset)
            i = end
        }
        return out
    }

    private companion object {
        val BRACKETS = mapOf("(" to ")", "[" to "]", "{" to "}")
        val CLOSERS = setOf(")", "]", "}")
        val CONTINUATION_KEYWORDS = setOf("else", "catch", "finally", "elif", "then", "do")
        /**
         * One word list serves every table and is matched by text in isModifier and hasType. So in
         * C#, `lazy x = 1;` finds no type before `x` and is not made a local variable, although
         * `lazy` is not a C# keyword.
         */
        val MODIFIERS = setOf(
            "public", "private", "protected", "internal", "static", "final", "abstract", "open", "override",
            "sealed", "data", "inline", "suspend", "virtual", "async", "export", "default", "readonly", "const",
            "extern", "unsafe", "pub", "partial", "synchronized", "native", "transient", "volatile", "strictfp",
            "explicit", "constexpr", "friend", "mutating", "lazy", "lateinit", "operator", "infix", "tailrec",
            "external", "enum", "annotation", "companion", "inner", "value", "declare", "implicit",
        )
        val NOT_DECLARATIONS = setOf("return", "new", "throw", "else", "case", "await", "yield", "goto", "delete", "typeof", "sizeof", "if", "while", "for", "switch", "do", "try", "catch")
    }
}
