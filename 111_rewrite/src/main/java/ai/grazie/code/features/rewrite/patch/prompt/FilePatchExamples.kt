/*
 * Supplies a fixed set of few-shot examples for prompts about file patches, plus a builder
 * extension that writes them out. Each FilePatchExample pairs a before text, an after text, a
 * description and the FilePatch list meant to turn one into the other. The list is built once,
 * when the object is first used, through the FilePatch.replace, delete and rewrite factories. The
 * XmlContentBuilder.examples extension reads only that list and emits, in list order, an intro
 * line and then, for each example, its description followed by before, after and patch tags.
 * Nothing here changes state after the list is built.
 */
package ai.grazie.code.features.rewrite.patch.prompt

import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.prompt.xml.XmlContentBuilder

/**
 * Examples of file patches for AI prompt construction.
 *
 * Provides few-shot examples that demonstrate different patch types
 * and their application results, helping AI understand the patch format.
 */
object FilePatchExamples {
    
    /**
     * Example demonstrating different types of file patches.
     */
    val examples = listOf(
        // Insert method example
        FilePatchExample(
    before = "class Calculator {\n" +
        "    fun add(a: Int, b: Int) = a + b\n" +
            "}",
            after = "class Calculator {\n" +
        "    fun add(a: Int, b: Int) = a + b\n" +
        "    fun multiply(a: Int, b: Int) = a * b\n" +
            "}",
            patches = listOf(
                FilePatch.replace(
                    "    fun add(a: Int, b: Int) = a + b\n",
                    "    fun add(a: Int, b: Int) = a + b\n" +
            "    fun multiply(a: Int, b: Int) = a * b\n"
        )
),
description = "Add a multiplication method to the Calculator class"
        ),
        
        // Delete method example
        FilePatchExample(
            before = "class StringUtils {\n" +
        "    fun concat(str1: String, str2: String) = str1 + str2\n" +
        "    fun isEmpty(str: String) = str.length == 0\n" +
            "}",
            after = "class StringUtils {\n" +
            "    fun concat(str1: String, str2: String) = str1 + str2\n" +
            "}",
            patches = listOf(
                FilePatch.delete(
                    "    fun isEmpty(str: String) = str.length == 0\n"
                )
            ),
            description = "Remove the redundant isEmpty method since Kotlin has built-in String.isEmpty()"
        ),
        
        // Full replacement example
        FilePatchExample(
    before = "data class User(\n" +
        "    val name: String,\n" +
            "    val age: Int\n" +
            ")",
            after = "data class UserProfile(\n" +
        "    val fullName: String,\n" +
        "    val age: Int,\n" +
        "    val email: String? = null,\n" +
        "    val phoneNumber: String? = null\n" +
            ")",
            patches = listOf(
                FilePatch.rewrite(
                    "data class UserProfile(\n" +
            "    val fullName: String,\n" +
            "    val age: Int,\n" +
            "    val email: String? = null,\n" +
            "    val phoneNumber: String? = null\n" +
            ")"
        )
),
description = "Complete rewrite: Rename and enhance User class to UserProfile with additional fields"
        ),
        
        // Multi-patch example
        FilePatchExample(
            before = "class Person {\n" +
        "    var firstName: String = \"\"\n" +
        "    var lastName: String = \"\"\n" +
        "    \n" +
        "    fun getFullName(): String {\n" +
        "        return firstName + \" \" + lastName\n" +
        "    }\n" +
        "    \n" +
        "    fun setNames(first: String, last: String) {\n" +
        "        firstName = first\n" +
        "        lastName = last\n" +
        "    }\n" +
            "}",
            after = "data class Person(\n" +
        "    val firstName: String,\n" +
        "    val lastName: String\n" +
            ") {\n" +
        "    val fullName: String\n" +
        "        get() = \"\$firstName \$lastName\"\n" +
            "}",
            patches = listOf(
                FilePatch.delete(
                    "    fun setNames(first: String, last: String) {\n" +
            "        firstName = first\n" +
            "        lastName = last\n" +
                "    }\n"
        ),
                FilePatch.replace(
                    "    var firstName: String = \"\"\n" +
            "    var lastName: String = \"\"\n" +
            "    \n" +
            "    fun getFullName(): String {\n" +
            "        return firstName + \" \" + lastName\n" +
            "    }\n" +
            "    ",
                    "    val firstName: String,\n" +
            "    val lastName: String\n" +
            ") {\n" +
            "    val fullName: String\n" +
            "        get() = \"\$firstName \$lastName\""
        ),
                FilePatch.replace(
                    "class Person {",
                    "data class Person("
            )
),
description = "Transform mutable Person class into immutable data class with multiple patches: remove setter, convert properties to constructor parameters, and change getFullName to property"
        )
    )
    
    /**
     * Builds the examples section for AI prompts.
     *
     * After an introductory line, each example is written as its description,
     * a <before> tag with the original file, an <after> tag with the resulting
     * file, and then each of its patches.
     */
    fun XmlContentBuilder.examples() {
        +"Following examples shows how <patch> patches will change <before> file to <after> file for following description:"
        // Ends the intro sentence with a line break, so the first example's description starts on
        // its own line and is not joined to the intro text.
        newline()
        // Goes through the four examples in list order: method insertion, method deletion, full
        // rewrite, then the multi-patch conversion. Reordering the list reorders them in the
        // prompt.
        examples.forEach { example ->
            +example.description
            // The before and after strings are added as plain text in their tags; their embedded
            // line breaks and indentation reach the prompt as written.
            tag("before") { +example.before }
            tag("after") { +example.after }
            // Patches are written in list order. For the multi-patch example that is the setNames
            // deletion, then the body replacement, then the class-header replacement, so the
            // prompt shows three patch tags in that sequence.
            example.patches.forEach {
                // Every patch becomes one patch tag holding an original tag and a replacement tag,
                // whichever factory built it.
                tag("patch") {
                    // For patches from delete or rewrite, the original and replacement values are
                    // filled in by FilePatch itself and are not set in this file.
                    tag("original") { +it.original }
                    tag("replacement") { +it.replacement }
                }
            }
            // A blank line after each example's patches keeps the next example's description apart
            // from the last patch tag.
            newline()
        }
    }
    
}
