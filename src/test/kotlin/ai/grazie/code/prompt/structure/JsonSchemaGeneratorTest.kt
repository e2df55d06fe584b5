/*
 * Checks the JSON schema made for a sealed, self-referencing serializable hierarchy. The root
 * lists each subclass under oneOf, and the description annotations reach the schema. The recursive
 * list field points back through a $ref into $defs.
 */
package ai.grazie.code.prompt.structure

import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import ai.grazie.code.prompt.structure.json.LLMDescription
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class JsonSchemaGeneratorTest {
    @Serializable
    sealed interface Node {
        @Serializable
        @LLMDescription("A leaf")
        data class Leaf(@LLMDescription("Its text") val text: String, val weight: Int = 1) : Node

        @Serializable
        data class Branch(val children: List<Node>) : Node
    }

    @Test
    fun sealedRecursiveClassesWithDescriptions() {
        val schema = JsonSchemaGenerator.generate(JsonStructureLanguage.defaultJson, "node", Node.serializer().descriptor)
        // The test expects the oneOf entries in the order Branch, then Leaf, so this destructuring
        // depends on that order.
        val (branch, leaf) = schema["oneOf"]!!.jsonArray.map { it.jsonObject }
        assertEquals("A leaf", leaf["description"]!!.jsonPrimitive.content)
        // The required list holds the type discriminator and text, but not weight, which has a
        // default value.
        assertEquals(listOf("type", "text"), leaf["required"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals("Its text", leaf["properties"]!!.jsonObject["text"]!!.jsonObject["description"]!!.jsonPrimitive.content)
        val items = branch["properties"]!!.jsonObject["children"]!!.jsonObject["items"]!!.jsonObject
        // The items of the recursive list refer by name to the $defs entry of the sealed
        // interface, not to an inline copy.
        assertEquals("#/\$defs/${Node.serializer().descriptor.serialName}", items["\$ref"]!!.jsonPrimitive.content)
        // The root's oneOf must equal the oneOf of the single $defs entry, so the reference
        // resolves to the same alternatives as the root.
        assertEquals(schema["oneOf"], schema["\$defs"]!!.jsonObject.values.single().jsonObject["oneOf"])
    }
}
