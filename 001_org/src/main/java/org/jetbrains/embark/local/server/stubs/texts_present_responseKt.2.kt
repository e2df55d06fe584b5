package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker

public object texts_present_responseKt {
  /**
   * Kotlin DSL for building [Embeddings.texts_present_response].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.texts_present_response.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.texts_present_response.Builder): Dsl = Dsl(builder)
    }

    /**
     * No field accessors exist here, so this returns the given builder's contents unchanged. The
     * DSL block cannot add data.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.texts_present_response = _builder.build()
  }
}
