package org.jetbrains.embark.local.server.stubs

/**
 * Starts from an empty builder and lets the block set fields before building. Fields the block
 * leaves alone keep their defaults.
 */
@kotlin.jvm.JvmName("-initializetextsPresentResponse")
inline fun textsPresentResponse(block: org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl.() -> Unit): Embeddings.texts_present_response =
  org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl._create(Embeddings.texts_present_response.newBuilder()).apply { block() }._build()
/**
 * Starts from a builder holding this message's fields, so the receiver stays unchanged and only
 * the block's edits differ.
 */
public inline fun Embeddings.texts_present_response.copy(block: org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl.() -> Unit): Embeddings.texts_present_response =
  org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
