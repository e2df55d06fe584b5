/*
 * Builds and copies clear_response messages through a receiver block. The Dsl wraps the builder
 * but offers no field accessors, so a block has nothing to set. clearResponse therefore returns a
 * message with default values, and copy returns one whose fields equal the receiver's.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeclearResponse")
inline fun clearResponse(block: clear_responseKt.Dsl.() -> Unit): Embeddings.clear_response =
        clear_responseKt.Dsl._create(Embeddings.clear_response.newBuilder()).apply { block() }._build()

    inline fun Embeddings.clear_response.copy(block: clear_responseKt.Dsl.() -> Unit): Embeddings.clear_response =
            clear_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()

public object clear_responseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.clear_response.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.clear_response.Builder): Dsl = Dsl(builder)
    }

    /**
     * Runs once, after the block finishes, and turns the builder's current state into a message.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.clear_response = _builder.build()
  }
}
