/*
 * Builds and copies texts_present_response messages with a Kotlin block DSL. Each entry point
 * hands a protobuf builder to Dsl._create, runs the block on the wrapper, then calls _build. The
 * Dsl shown exposes no field accessors.
 */
@file:OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)

package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker

/**
 * Starts from newBuilder(), so the result holds only default field values.
 */
@kotlin.jvm.JvmName("-initializetextsPresentResponse")
inline fun textsPresentResponse(block: org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl.() -> Unit): Embeddings.texts_present_response =
  org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl._create(Embeddings.texts_present_response.newBuilder()).apply { block() }._build()
/**
 * Starts from toBuilder(), so the original message is left unchanged.
 */
public inline fun Embeddings.texts_present_response.copy(block: org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl.() -> Unit): Embeddings.texts_present_response =
  org.jetbrains.embark.local.server.stubs.texts_present_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()


public object texts_present_responseKt {
  /**
   * Kotlin DSL for building [Embeddings.texts_present_response].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.texts_present_response.Builder
  ) {
    public companion object {
      /**
       * PublishedApi lets the public inline functions above call this internal factory.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.texts_present_response.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.texts_present_response = _builder.build()
  }
}
