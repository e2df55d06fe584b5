package ai.grazie.code.prompt.structure.json

import kotlinx.serialization.SerialInfo

/** Describes a class or property to the LLM; it goes into the generated JSON schema. */
@SerialInfo
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER)
public annotation class LLMDescription(val description: String)
