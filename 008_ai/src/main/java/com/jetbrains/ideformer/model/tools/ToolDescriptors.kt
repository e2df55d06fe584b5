package com.jetbrains.ideformer.model.tools

import kotlinx.serialization.builtins.ListSerializer

/**
 * Serializer for a top-level array of tool descriptors.
 */
internal val ToolListDescriptorSerializer = ListSerializer(ToolDescriptor.serializer())
