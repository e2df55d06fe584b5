/*
 * Serializable root holding every stage in list order, each with its own tools.
 */
package com.jetbrains.ideformer.model.tools

import kotlinx.serialization.Serializable

@Serializable
public data class StagedToolListDescriptor(val stages: List<StageToolsDescriptor>)
