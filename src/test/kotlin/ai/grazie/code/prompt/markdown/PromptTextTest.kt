/*
 * Checks that a text builder joins plain text pieces with no separator, while the markdown and XML
 * blocks each begin on their own line and indent nested content.
 */
package ai.grazie.code.prompt.markdown

import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlin.test.Test
import kotlin.test.assertEquals

class PromptTextTest {
    @Test
    fun markdownListsAndXmlNesting() {
        val written = text {
            text("Intro: ")
            text("first line")
            markdown {
                h2("Steps")
                numbered {
                    +"read"
                    // A code block inside a numbered item is indented three spaces, the width of
                    // "2. ", so it lines up under the item's text.
                    item { +"edit"; codeblock("x = 1", "kotlin") }
                }
                bulleted { item("done") }
            }
            // The quote in the attribute value must come out as &quot;, a tag with children is
            // indented two spaces per level, and a tag with no children is self-closed.
            xml { tag("file", "path" to "a\"b.kt") { tag("line", linkedMapOf("n" to "1")) { +"code" }; tag("empty") } }
        }
        assertEquals(
            """
            Intro: first line
            ## Steps
            1. read
            2. edit
               ```kotlin
               x = 1
               ```
            - done
            <file path="a&quot;b.kt">
              <line n="1">
                code
              </line>
              <empty/>
            </file>
            """.trimIndent(),
            written,
        )
    }
}
