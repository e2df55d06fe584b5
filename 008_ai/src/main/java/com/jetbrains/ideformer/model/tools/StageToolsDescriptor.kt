/*
 * Serializable pairing of one stage name with the tools offered in that stage.
 */
package com.jetbrains.ideformer.model.tools

import kotlinx.serialization.Serializable

@Serializable
public data class StageToolsDescriptor(
    val stage: String,
    val tools: List<ToolDescriptor>
)
