/*
 * Builds and copies vectors_present_response messages by applying a caller's block to a Dsl
 * wrapped around a protobuf builder.
 */
package org.jetbrains.embark.local.server.stubs

/**
 * The hyphenated JVM name is not a valid Java identifier, so only Kotlin code calls this.
 */
@kotlin.jvm.JvmName("-initializevectorsPresentResponse")
inline fun vectorsPresentResponse(block: org.jetbrains.embark.local.server.stubs.vectors_present_responseKt.Dsl.() -> Unit): Embeddings.vectors_present_response =
  org.jetbrains.embark.local.server.stubs.vectors_present_responseKt.Dsl._create(Embeddings.vectors_present_response.newBuilder()).apply { block() }._build()
public inline fun Embeddings.vectors_present_response.copy(block: org.jetbrains.embark.local.server.stubs.vectors_present_responseKt.Dsl.() -> Unit): Embeddings.vectors_present_response =
  org.jetbrains.embark.local.server.stubs.vectors_present_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
