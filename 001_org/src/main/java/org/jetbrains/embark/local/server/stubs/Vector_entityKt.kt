/*
 * Creates vector_entity messages from a fresh builder, or derives a modified one from an existing
 * message, by applying a block to a builder-backed Dsl.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializevectorEntity")
inline fun vectorEntity(block: org.jetbrains.embark.local.server.stubs.vector_entityKt.Dsl.() -> Unit): Embeddings.vector_entity =
  org.jetbrains.embark.local.server.stubs.vector_entityKt.Dsl._create(Embeddings.vector_entity.newBuilder()).apply { block() }._build()
/**
 * The receiver message itself is not modified.
 */
public inline fun Embeddings.vector_entity.copy(block: org.jetbrains.embark.local.server.stubs.vector_entityKt.Dsl.() -> Unit): Embeddings.vector_entity =
  org.jetbrains.embark.local.server.stubs.vector_entityKt.Dsl._create(this.toBuilder()).apply { block() }._build()
