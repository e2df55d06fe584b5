/*
 * Holds one tool parameter's name, description, type and optional default for kotlinx
 * serialization.
 */
package com.jetbrains.ideformer.model.tools

import kotlinx.serialization.Serializable

@Serializable
data class ToolParameterDescriptor(
    val name: String,
    val description: String,
    val type: String,
    val default: String? = null,
)
