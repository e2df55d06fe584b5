package com.jetbrains.ideformer.model.tools

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters serialize under snake_case keys required_parameters and optional_parameters; renaming
 * the Kotlin properties leaves the wire format unchanged.
 */
@Serializable
data class ToolDescriptor(
    @Suppress("unused") //used in serialization
    val name: String,
    @Suppress("unused") //used in serialization
    val description: String,
    @SerialName("required_parameters")
    @Suppress("unused") //used in serialization
    val requiredParameters: List<ToolParameterDescriptor>,
    @SerialName("optional_parameters")
    @Suppress("unused") //used in serialization
    val optionalParameters: List<ToolParameterDescriptor>,
)
