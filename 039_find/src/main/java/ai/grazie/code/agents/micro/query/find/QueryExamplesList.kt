/*
 * Adds five sample search queries as items to a Markdown list, and QueryParameterBlock invokes it
 * inside a bulleted block.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object QueryExamplesList : (MarkdownContentBuilder.ListContext) -> Unit {
    override fun invoke(list: MarkdownContentBuilder.ListContext) {
        with(list) {
            // Items cover implementations, file search by name and content, usages, plain text and
            // a single class, in this order.
            item("Find all implementations of the `UserRepository` interface")
            item("Locate files named `*Service.kt` containing `fun processOrder`")
            item("Find usages of the `calculateDiscount` function")
            item("Search for the text 'OAuth authentication failed'")
            item("Find class `PaymentProcessor`")
        }
    }
}
