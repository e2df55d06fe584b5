/*
 * Builds and copies finish_response messages through a receiver block. The Dsl wraps the builder
 * but has no field accessors, so a block has nothing to set. finishResponse returns a message with
 * default values, and copy returns one whose fields equal the receiver's.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializefinishResponse")
inline fun finishResponse(block: finish_responseKt.Dsl.() -> Unit): Embeddings.finish_response =
        finish_responseKt.Dsl._create(Embeddings.finish_response.newBuilder()).apply { block() }._build()

    inline fun Embeddings.finish_response.copy(block: finish_responseKt.Dsl.() -> Unit): Embeddings.finish_response =
            finish_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()

public object finish_responseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.finish_response.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.finish_response.Builder): Dsl = Dsl(builder)
    }

    /**
     * Runs once, after the block finishes, and turns the builder's current state into a message.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.finish_response = _builder.build()
  }
}
