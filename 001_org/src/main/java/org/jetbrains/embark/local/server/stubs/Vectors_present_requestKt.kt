/*
 * Builds and copies vectors_present_request messages through a builder-backed Dsl, and offers a
 * nullable view of the storage field.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializevectorsPresentRequest")
inline fun vectorsPresentRequest(block: org.jetbrains.embark.local.server.stubs.vectors_present_requestKt.Dsl.() -> Unit): Embeddings.vectors_present_request =
  org.jetbrains.embark.local.server.stubs.vectors_present_requestKt.Dsl._create(Embeddings.vectors_present_request.newBuilder()).apply { block() }._build()
public inline fun Embeddings.vectors_present_request.copy(block: org.jetbrains.embark.local.server.stubs.vectors_present_requestKt.Dsl.() -> Unit): Embeddings.vectors_present_request =
  org.jetbrains.embark.local.server.stubs.vectors_present_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()
/**
 * Checks hasStorage() first since getStorage() returns a default instance for an unset field; as
 * an OrBuilder extension it serves messages and builders.
 */
public val Embeddings.vectors_present_requestOrBuilder.storageOrNull: Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
