/*
 * Generates OpenAPI component schemas from Kotlin classes using reflection. getComponents takes
 * types off a shared deque. typeSchema builds the full schema for each class. primitiveSchemaOrRef
 * either returns an inline schema for a property type or returns a $ref and pushes the referenced
 * type onto the same deque, so the loop keeps running until no new classes appear. Once every
 * class has a schema, the schemas are renamed to short class names and every $ref is rewritten to
 * match the new names.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.nlp.langs.Language
import ai.grazie.utils.StringValueClassSerializer
import ai.grazie.utils.attributes.StringProperties
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.mpp.UUID

import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema

import java.util.Deque

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.jvm.jvmErasure

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * refValue prepends this prefix, and the ref rewrite in toSimplifiedNamedSchemas strips exactly
 * this many characters to recover the schema name.
 */
private const val REF_PREFIX = "#/components/schemas/"

@OptIn(ExperimentalStdlibApi::class)
fun getComponents(typesToProcess: Deque<KType>, examples: Map<KClass<*>, Any?>): Components {

    val allSchemas = mutableMapOf<KClass<*>, Schema<*>>()

    // The deque grows while this loop runs. The containsKey check on the erased class means each
    // class gets one schema, so self-referencing or mutually referencing types still terminate.
    while (typesToProcess.isNotEmpty()) {
        val type = typesToProcess.removeFirst()
        val clazz = type.jvmErasure
        if (!allSchemas.containsKey(clazz)) {
            // The example is looked up by erased class and is null when the map has no entry for
            // it.
            allSchemas[clazz] = typeSchema(clazz, typesToProcess).also { it.example = examples[clazz] }
        }
    }

    return Components().apply {
        schemas = allSchemas.toSimplifiedNamedSchemas()
        securitySchemes = securitySchemas
    }
}

/**
 * A nested class such as a.b.Outer$Inner becomes "a.b.Outer.Inner", the name that ref uses by
 * default.
 */
private val KClass<*>.qualifiedSchemaName: String
    get() = java.name.replace("$", ".")

/**
 * For a.b.Outer$Inner this gives "Outer.Inner"; schemas are grouped and renamed by this short
 * name.
 */
private val KClass<*>.schemaName: String
    get() = java.name.substringAfterLast(".").replace("$", ".")

/**
 * Returns full schema for given class (not just reference)
 */
private fun typeSchema(propertyClass: KClass<*>, typesToProcess: Deque<KType>): Schema<*> {
    val deprecatedMessage = propertyClass.deprecatedMessage

    // Only classes annotated with @SerialName get a "type" property, whose single-value enum holds
    // the serial name. It is merged into object properties further down.
    val discriminator: Pair<String, Schema<*>>? =
        propertyClass.annotations.filterIsInstance<SerialName>().firstOrNull()?.let { serialName ->
            "type" to StringSchema()._enum(listOf(serialName.value))
        }
    return when {
        propertyClass.isSubclassOf(Enum::class) -> {
            // Enum values come from each constant's toString(), which is the constant name unless
            // toString is overridden.
            StringSchema()._enum(propertyClass.java.enumConstants.map { it.toString() })
        }
        // A sealed class becomes a oneOf of references to its direct subclasses. The subclasses
        // are pushed onto the front of the deque in reversed order, so they are processed next and
        // in declaration order.
        propertyClass.isSealed -> {
            ComposedSchema().apply {
                // Unlike the object branches, this description holds the raw message without the
                // "Deprecated: " prefix.
                description = deprecatedMessage
                deprecated = deprecatedMessage != null
                oneOf(propertyClass.sealedSubclasses.map { ref(it) })
                propertyClass.sealedSubclasses.reversed().forEach { typesToProcess.push(it.starProjectedType) }
            }
        }
        // DataHolder gets a fixed key/value schema instead of a reflected one.
        propertyClass == DataHolder::class -> {
            ObjectSchema().apply {
                description = deprecatedMessage?.let { "Deprecated: $it" }
                deprecated = deprecatedMessage != null
                properties = mapOf(
                    "key" to StringSchema().description("Key is name of parameter"),
                    "value" to ComposedSchema().apply {
                        oneOf =
                            listOf(
                                StringSchema().description("String value"),
                                IntegerSchema().description("Integer value"),
                                BooleanSchema().description("Boolean value"),
                                ObjectSchema().description("Object value"),
                                ArraySchema().items(Schema<Any>()).description("Array of values"),
                            )
                    }.description("Value is a Json object, associated with key")
                )
                additionalProperties = true
            }
        }
        else -> {
            ObjectSchema().apply {
                description = deprecatedMessage?.let { "Deprecated: $it" }
                deprecated = deprecatedMessage != null

                // Properties come from primary constructor parameters, each matched by name to a
                // member property to read its @Deprecated message. A class without a primary
                // constructor gets no own properties.
                val ownProperties = propertyClass.primaryConstructor?.parameters?.associate {
                    val property = propertyClass.memberProperties.firstOrNull { p -> p.name == it.name }
                    val deprecation = property?.annotations?.filterIsInstance<Deprecated>()?.firstOrNull()?.message
                    it.name to primitiveSchemaOrRef(it.type, typesToProcess).apply {
                        // For a non-deprecated property, deprecated is set to null, not false, so
                        // the flag is left unset.
                        deprecated = if (deprecation != null) true else null
                        description = deprecation
                    }
                } ?: emptyMap()
                // The discriminator is added last, so a constructor parameter named "type" is
                // replaced by it.
                properties = discriminator?.let { disc -> ownProperties + disc } ?: ownProperties
                // The required list is based on declared member properties with non-nullable
                // types, not on constructor parameters. Body-declared properties therefore count,
                // and inherited ones do not.
                required = propertyClass.declaredMemberProperties
                    .filterNot { it.returnType.isMarkedNullable }
                    .map { it.name }
            }
        }
    }
}


fun primitiveSchemaOrRef(type: KType, typesToProcess: Deque<KType>, forceSimpleRef: Boolean = false): Schema<*> {
    val clazz = type.jvmErasure
    val serializableAnnotation = clazz.annotations.filterIsInstance<Serializable>().firstOrNull()

    return when {
        clazz == String::class -> StringSchema()
        clazz == Int::class -> IntegerSchema()
        clazz == Long::class -> IntegerSchema().apply { format = "int64" }
        clazz == Boolean::class -> BooleanSchema()
        clazz == Language::class -> StringSchema()
        clazz == DoubleArray::class -> ArraySchema().apply {
            items = NumberSchema().apply { format = "double" }
        }

        clazz == UUID::class -> StringSchema().apply { format = "uuid" }
        // With String keys the map becomes a free-form object. Otherwise it becomes an array whose
        // items are oneOf the key or value schema; for example, Map<Int, Foo> gives items oneOf
        // [integer, $ref Foo].
        clazz == Map::class -> {
            // A star-projected argument has a null type, and the !! makes it throw.
            val keyType = type.arguments[0].type!!
            val valueType = type.arguments[1].type!!

            if (keyType.jvmErasure == String::class) {
                ObjectSchema().apply {
                    additionalProperties = true
                }
            } else {
                ArraySchema().apply {
                    items = ComposedSchema().apply {
                        oneOf(
                            listOf(
                                primitiveSchemaOrRef(keyType, typesToProcess, forceSimpleRef),
                                primitiveSchemaOrRef(valueType, typesToProcess, forceSimpleRef)
                            )
                        )
                    }
                }
            }
        }
        clazz == ByteArray::class -> ArraySchema().apply { items = IntegerSchema() }
        clazz.java.isArray || clazz == Set::class || clazz == List::class ->
            ArraySchema().apply {
                // Primitive arrays have no type arguments, so the element type comes from the Java
                // component type. For IntArray that is int, which maps to IntegerSchema.
                val arrayType = if (type.arguments.isEmpty()) clazz.java.componentType.kotlin.starProjectedType else type.arguments[0].type!!
                val type = primitiveSchemaOrRef(arrayType, typesToProcess, forceSimpleRef)
                when (type) {
                    is ComposedSchema -> {
                        // A ComposedSchema element is a reference. The type was already enqueued
                        // by the recursive call, and getComponents skips the repeat.
                        typesToProcess.add(arrayType)
                        items = type
                    }

                    else -> {
                        items = type
                    }
                }
            }
        // Classes serialized through a StringValueClassSerializer subclass appear as plain
        // strings, and StringProperties.Serializer types appear as free-form objects.
        serializableAnnotation != null && serializableAnnotation.with.isSubclassOf(StringValueClassSerializer::class) -> StringSchema()
        serializableAnnotation != null && serializableAnnotation.with.isSubclassOf(StringProperties.Serializer::class) -> ObjectSchema().apply {
            additionalProperties = true
        }
        else -> {
            // Plain @Serializable passes this check because its default `with` is
            // KSerializer::class. Any other serializer that is not a KSerializer fails with
            // IllegalStateException.
            check(serializableAnnotation == null || serializableAnnotation.with.isSubclassOf(KSerializer::class)) { "Unknown serializer for class $type" }
            // A simple ref is keyed by short name, so this fails early if a different class with
            // the same short name is still queued. Classes already taken off the deque are not
            // checked.
            if (forceSimpleRef) {
                val simpleName = clazz.schemaName
                val duplicates = typesToProcess.filter { (it.jvmErasure.schemaName == simpleName) && (it.jvmErasure != clazz) }
                check(duplicates.isEmpty()) { "Schema names clash for [$type] and $duplicates" }
            }

            // The type is queued so that getComponents later builds the full schema that this ref
            // points to.
            typesToProcess.add(type)
            ref(clazz, forceSimpleRef)
        }
    }
}

private fun ref(clazz: KClass<*>, forceSimpleRef: Boolean = false): ComposedSchema =
    ComposedSchema().apply {
        `$ref` = refValue(if (forceSimpleRef) clazz.schemaName else clazz.qualifiedSchemaName)
    }

private fun refValue(schemaName: String) = "$REF_PREFIX$schemaName"

/**
 * Schemas are grouped by short name. A unique name is used as is. Colliding classes drop their
 * shared qualified prefix: a.b.X and a.c.X share "a." and become "b.X" and "c.X", while a.bx.X and
 * a.by.X share "a.b" and become "x.X" and "y.X".
 */
private fun Map<KClass<*>, Schema<*>>.toSimplifiedNamedSchemas(): Map<String, Schema<*>> {
    val schemas = this

    val result = hashMapOf<String, Schema<*>>()

    // put returns the previous value, so a non-null result means the name was already taken and an
    // error is raised. A null schema also raises an error.
    fun putSchema(name: String, schema: Schema<*>?) =
        result.put(name, schema ?: error("Undefined schema for '$name'"))
            ?.let { error("Duplicate schema name '$name'") }

    val updatedNames = hashMapOf<String, String>()
    schemas.keys.groupBy { it.schemaName }.forEach { (name, classes) ->
        if (classes.size == 1) {
            putSchema(name, schemas[classes.single()])
            updatedNames[classes.single().qualifiedSchemaName] = name
        } else {
            val commonPrefix = classes.map { it.qualifiedSchemaName }.commonPrefix()

            // With no shared prefix the qualified names are kept. No mapping is recorded because
            // refs already use those names.
            if (commonPrefix.isEmpty()) {
                classes.forEach { putSchema(it.qualifiedSchemaName, schemas[it]) }
            } else {
                classes.forEach { cls ->
                    val fullName = cls.qualifiedSchemaName
                    val newName = fullName.removePrefix(commonPrefix)

                    putSchema(newName, schemas[cls])
                    updatedNames[fullName] = newName
                }
            }
        }
    }

    // Each $ref is mapped from its qualified name to the new name. Refs with no mapping, including
    // simple refs that already use short names, are left unchanged.
    result.values.forEach {
        it.updateRecursive { schema ->
            schema.`$ref` = schema.`$ref`?.let { ref ->
                updatedNames[ref.substring(REF_PREFIX.length)]?.let { newName -> refValue(newName) } ?: ref
            }
        }
    }

    return result
}

/**
 * The prefix can only shrink, so the loop stops as soon as it is empty.
 */
private fun List<String>.commonPrefix(): String {
    if (isEmpty()) return ""

    var commonPrefix = get(0)

    for (str in this) {
        commonPrefix = commonPrefix.commonPrefixWith(str)
        if (commonPrefix.isEmpty()) return commonPrefix
    }
    return commonPrefix
}

/**
 * The callback sees this node first, then properties, items, and the oneOf, anyOf and allOf
 * members. additionalProperties is not visited.
 */
private fun Schema<*>.updateRecursive(doUpdate: (Schema<*>) -> Unit) {
    doUpdate(this)

    properties?.values?.forEach { it.updateRecursive(doUpdate) }

    items?.let {
        it.updateRecursive(doUpdate)
    }
    oneOf?.forEach { it.updateRecursive(doUpdate) }
    anyOf?.forEach { it.updateRecursive(doUpdate) }
    allOf?.forEach { it.updateRecursive(doUpdate) }
}
