/*
 * Kotlin builder DSL for text_entity, a message with a Long id and a String text. textEntity and
 * copy each pass a builder to a Dsl, run the block and call _build. Both fields are scalars
 * without presence, so the Dsl offers get, set and clear but no has check.
 */
@file:OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)

package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker


@kotlin.jvm.JvmName("-initializetextEntity")
inline fun textEntity(block: org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.text_entity =
  org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.newBuilder()).apply { block() }._build()
public object text_entityKt {
  /**
   * Kotlin DSL for building [Embeddings.text_entity].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.text_entity.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.text_entity.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.text_entity = _builder.build()

    /**
     * Clearing resets id to 0, which reads the same as an id that was never set.
     */
    public var id: Long
      @JvmName("getId")
      get() = _builder.getId()
      @JvmName("setId")
      set(value) {
        _builder.setId(value)
      }
    public fun clearId() {
      _builder.clearId()
    }

    /**
     * Clearing resets text to its default, which cannot be told apart from never setting it.
     */
    public var text: kotlin.String
      @JvmName("getText")
      get() = _builder.getText()
      @JvmName("setText")
      set(value) {
        _builder.setText(value)
      }
    public fun clearText() {
      _builder.clearText()
    }
  }
}
/**
 * Copies this message through toBuilder and applies the block there, so the original entity stays
 * as it was.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.copy(block: org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.text_entity =
  org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl._create(this.toBuilder()).apply { block() }._build()
