@file:JvmName("TextContentBuilderKt")

package ai.grazie.code.prompt.utils

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Adds an example section to the prompt with the given input and output.
 *
 * @param input The example input
 * @param output The example output
 */
fun TextContentBuilder.example(input: String, output: String) {
    +"Example:"
    +"Input:"
    quote(input)
    +"Output:"
    quote(output)
    +""
}

/**
 * Adds multiple examples to the prompt.
 *
 * @param examples Pairs of example inputs and outputs
 */
fun TextContentBuilder.examples(vararg examples: Pair<String, String>) {
    +"Examples:"
    +""
    // Each pair goes through example(), so every entry repeats its own "Example:" header and
    // trailing blank line; with no pairs, only the "Examples:" header and a blank line are
    // written.
    examples.forEach { (input, output) ->
        example(input, output)
    }
}

/**
 * Adds an example with a description to the prompt.
 *
 * @param description A description of the example
 * @param input The example input
 * @param output The example output
 */
fun TextContentBuilder.exampleWithDescription(description: String, input: String, output: String) {
    +"Example ($description):"
    +"Input:"
    quote(input)
    +"Output:"
    quote(output)
    +""
}
