/*
 * Ties a serializer, the JSON structure language and a generated schema together so one structure
 * can be described to the model, printed as examples and parsed back from its answer. The same
 * schema object goes both into the LLMParams.Schema.JSON handed to the superclass and,
 * pretty-printed, into the prompt text that definition writes. The companion builders generate
 * that schema from the serializer's descriptor, using the same Json that later parses the answer.
 */
package ai.grazie.code.prompt.structure.json

import ai.grazie.code.prompt.structure.StructuredData
import ai.jetbrains.code.prompt.params.LLMParams
import ai.jetbrains.code.prompt.text.TextContentBuilder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/** A structure written as JSON of a serializable class, with the JSON schema generated from it. */
public class JsonStructuredData<TStructure>(
    id: String,
    private val serializer: KSerializer<TStructure>,
    private val structureLanguage: JsonStructureLanguage,
    examples: List<TStructure>,
    public val jsonSchema: JsonObject,
) : StructuredData<TStructure>(id, examples, LLMParams.Schema.JSON(id, jsonSchema)) {

    /** [SIMPLE] lists only the properties without defaults as required; [FULL] requires all and allows no others. */
    public enum class JsonSchemaType { SIMPLE, FULL }

    override fun parse(text: String): TStructure = structureLanguage.parse(text, serializer)

    override fun pretty(value: TStructure): String = structureLanguage.pretty(value, serializer)

    override fun definition(builder: TextContentBuilder): TextContentBuilder = builder.apply {
        +"DEFINITION OF $id"
        +"The ${structureLanguage.id} object must follow this JSON schema:"
        +structureLanguage.json.encodeToString(JsonObject.serializer(), jsonSchema)
        // The EXAMPLES block is written only when there are examples; with none, the text goes
        // straight from the schema to the end marker.
        if (examples.isNotEmpty()) {
            br()
            +"EXAMPLES"
            // Examples go through pretty, so they are printed with the same Json that parse later
            // reads.
            examples.forEach { +pretty(it) }
        }
        br()
        +"END OF DEFINITION"
        +"Write the answer as plain ${structureLanguage.id}, without Markdown code fences."
    }

    public companion object {
        /**
         * Only JsonSchemaType.FULL makes the generator produce a closed schema; SIMPLE passes
         * closed = false.
         */
        public fun <T> createJsonStructure(
            id: String,
            serializer: KSerializer<T>,
            json: Json = JsonStructureLanguage.defaultJson,
            schemaFormat: JsonSchemaGenerator.SchemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
            examples: List<T> = emptyList(),
            schemaType: JsonSchemaType = JsonSchemaType.SIMPLE,
        ): JsonStructuredData<T> = JsonStructuredData(
            id, serializer, JsonStructureLanguage(json), examples,
            JsonSchemaGenerator.generate(json, id, serializer.descriptor, schemaFormat, closed = schemaType == JsonSchemaType.FULL),
        )

        /**
         * The id falls back to "Structure" when the class has no simple name, as for anonymous
         * classes.
         */
        public inline fun <reified T> createJsonStructure(
            id: String = T::class.simpleName ?: "Structure",
            json: Json = JsonStructureLanguage.defaultJson,
            schemaFormat: JsonSchemaGenerator.SchemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
            examples: List<T> = emptyList(),
            schemaType: JsonSchemaType = JsonSchemaType.SIMPLE,
        ): JsonStructuredData<T> = createJsonStructure(id, serializer<T>(), json, schemaFormat, examples, schemaType)
    }
}
