/*
 * Turns a kotlinx serialization descriptor into a JSON schema object. generate makes a fresh
 * Context, which walks the descriptor recursively. Each class, object or sealed class passes
 * through named, which either returns its schema inline or stores it in definitions and returns a
 * $ref. Definitions keep insertion order and go under $defs after the root's own keys. inProgress
 * and recursive track classes being built, so a class reached inside itself becomes a reference
 * even in the Simple format.
 */
package ai.grazie.code.prompt.structure.json

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementDescriptors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Generates the JSON schema of a serializable class from its serial descriptor. Descriptions come
 * from [LLMDescription]; sealed classes become `oneOf` their subclasses, told apart by the
 * [Json]'s class discriminator.
 */
public object JsonSchemaGenerator {
    /** [Simple] writes nested classes in place; [JsonSchema] writes each class once under `$defs` and refers to it. */
    public enum class SchemaFormat { Simple, JsonSchema }

    /**
     * With [closed] every object lists all its properties as required and allows no others, as
     * strict structured output asks.
     */
    public fun generate(json: Json, id: String, descriptor: SerialDescriptor, format: SchemaFormat = SchemaFormat.Simple, closed: Boolean = false): JsonObject {
        // A fresh context per call, so definitions and recursion marks never carry over between
        // schemas.
        val context = Context(json, format, closed)
        // When the root came back as a reference, as a class root always does in JsonSchema format
        // or when it is recursive, its stored definition becomes the root and also stays in $defs.
        // For a root class Plan, {$ref: #/$defs/Plan} is replaced by definitions[Plan].
        val root = context.schema(descriptor).let { if ("\$ref" in it) context.definitions.getValue(descriptor.serialName.removeSuffix("?")) else it }
        return buildJsonObject {
            // $schema and $id are only written in JsonSchema format; in Simple format id is not
            // used.
            if (format == SchemaFormat.JsonSchema) {
                put("\$schema", "https://json-schema.org/draft/2020-12/schema")
                put("\$id", id)
            }
            root.forEach { (key, value) -> put(key, value) }
            if (context.definitions.isNotEmpty()) put("\$defs", JsonObject(context.definitions))
        }
    }

    private class Context(val json: Json, val format: SchemaFormat, val closed: Boolean) {
        val definitions = linkedMapOf<String, JsonObject>()
        private val inProgress = mutableSetOf<String>()

        /**
         * description, when given, is the property's own description and wins over the one on the
         * class.
         */
        fun schema(descriptor: SerialDescriptor, description: String? = null): JsonObject {
            val schema = when (val kind = descriptor.kind) {
                PrimitiveKind.STRING, PrimitiveKind.CHAR -> type("string")
                PrimitiveKind.BOOLEAN -> type("boolean")
                PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG -> type("integer")
                PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> type("number")
                SerialKind.ENUM -> buildJsonObject {
                    put("type", "string")
                    put("enum", JsonArray((0 until descriptor.elementsCount).map { JsonPrimitive(descriptor.getElementName(it)) }))
                }
                StructureKind.LIST -> buildJsonObject {
                    put("type", "array")
                    put("items", schema(descriptor.getElementDescriptor(0)))
                }
                StructureKind.MAP -> buildJsonObject {
                    put("type", "object")
                    // Only the value descriptor, element 1, is used; map keys get no schema.
                    put("additionalProperties", schema(descriptor.getElementDescriptor(1)))
                }
                StructureKind.CLASS, StructureKind.OBJECT, PolymorphicKind.SEALED -> named(descriptor) {
                    if (kind == PolymorphicKind.SEALED) sealed(descriptor) else objectSchema(descriptor, null)
                }
                else -> type("object")
            }
            val text = description ?: descriptor.description()
            // A reference keeps only its $ref key, so the property description of a class stored
            // in $defs is dropped. Otherwise the key replaces one already set: a property
            // described The plan whose class is described A plan ends up with The plan.
            return if (text == null || "\$ref" in schema) schema else JsonObject(schema + ("description" to JsonPrimitive(text)))
        }

        /** Writes a class in place, or under `$defs` with a reference to it; a class inside itself is always referred to. */
        private fun named(descriptor: SerialDescriptor, build: () -> JsonObject): JsonObject {
            // Nullable descriptors end their serial name with ?, so a nullable and a non-null use
            // of a class share one entry.
            val name = descriptor.serialName.removeSuffix("?")
            val reference = buildJsonObject { put("\$ref", "#/\$defs/$name") }
            if (name in definitions) return reference
            // A name still being built means the class contains itself; marking it recursive makes
            // even Simple format store it in definitions. For class Node(children: List<Node>) the
            // inner Node becomes a $ref and Node goes to $defs.
            if (name in inProgress) return reference.also { recursive += name }
            inProgress += name
            // finally clears the mark even when building throws.
            val schema = try { build() } finally { inProgress -= name }
            // In Simple format a non-recursive class is rebuilt at every use, so a class used by
            // two properties is written out twice.
            if (format == SchemaFormat.Simple && name !in recursive) return schema
            definitions[name] = schema
            return reference
        }

        private val recursive = mutableSetOf<String>()

        private fun sealed(descriptor: SerialDescriptor): JsonObject {
            // Element 1 of a sealed descriptor holds one element descriptor per subclass.
            val subclasses = descriptor.getElementDescriptor(1).elementDescriptors.toList()
            return buildJsonObject {
                // Subclasses go straight to objectSchema, not through named, so they are always
                // inline, with their serial name as the discriminator constant.
                put("oneOf", JsonArray(subclasses.map { objectSchema(it, it.serialName) }))
            }
        }

        private fun objectSchema(descriptor: SerialDescriptor, discriminator: String?): JsonObject {
            val names = (0 until descriptor.elementsCount).map(descriptor::getElementName)
            val properties = buildJsonObject {
                if (discriminator != null) put(json.configuration.classDiscriminator, buildJsonObject {
                    put("type", "string")
                    put("const", discriminator)
                })
                names.forEachIndexed { index, name ->
                    val element = descriptor.getElementDescriptor(index)
                    put(name, schema(element, descriptor.getElementAnnotations(index).description()))
                }
            }
            // The discriminator is always required; other properties are required when closed,
            // otherwise only when they have no default. For class A(a: Int, b: Int = 0) that is
            // [a] open and [a, b] closed.
            val required = listOfNotNull(discriminator?.let { json.configuration.classDiscriminator }) +
                names.filterIndexed { index, _ -> closed || !descriptor.isElementOptional(index) }
            return buildJsonObject {
                put("type", "object")
                descriptor.description()?.let { put("description", it) }
                put("properties", properties)
                put("required", JsonArray(required.map(::JsonPrimitive)))
                if (closed) put("additionalProperties", false)
            }
        }

        private fun type(name: String) = buildJsonObject { put("type", name) }

        private fun SerialDescriptor.description() = annotations.description()

        private fun List<Annotation>.description() = filterIsInstance<LLMDescription>().firstOrNull()?.description
    }
}
