/*
 * Renders context elements as markdown grouped by section. Each element is rendered and added
 * under its section, and each section becomes an upper-case level-two heading followed by its
 * lines.
 */
package ai.grazie.code.agents.micro.context.elemet

import ai.grazie.code.prompt.markdown.markdown
import java.util.Locale

suspend fun Iterable<WrenchAgentContextElement>.toMarkdown(): String {
    // A hash map keeps no order, so section order comes only from the comparator; lines within a
    // section keep the iteration order.
    val elements: MutableMap<WrenchAgentContextSection, MutableList<String>> = hashMapOf()

    for (element in this) {
        elements
            .getOrPut(element.section, ::mutableListOf)
            .add(element.toMarkdown())
    }

    return markdown {
        for (section in elements.keys.sortedWith(sectionComparator())) {
            val lines = elements[section] ?: continue
            // Upper-casing uses the JVM default locale, so heading text can vary with that
            // setting.
            h2(section.title.uppercase(Locale.getDefault()))
            for (line in lines) {
                +line
            }
            newline()
        }
    }
}

private fun sectionComparator(): Comparator<WrenchAgentContextSection> = Comparator<WrenchAgentContextSection> { a, b ->
    val aPredefined = a !is PredefinedWrenchAgentContextSection
    val bPredefined = b !is PredefinedWrenchAgentContextSection
    aPredefined.compareTo(bPredefined)
        .takeIf { it != 0 }
        ?.let { return@Comparator it }
    // Two custom sections both get MAX_VALUE here, so they tie and fall through to the title
    // comparison.
    val aOrdinal = (a as? PredefinedWrenchAgentContextSection)?.ordinal ?: Int.MAX_VALUE
    val bOrdinal = (b as? PredefinedWrenchAgentContextSection)?.ordinal ?: Int.MAX_VALUE
    aOrdinal.compareTo(bOrdinal)
        .takeIf { it != 0 }
        ?.let { return@Comparator it }
    a.title.compareTo(b.title)
}
