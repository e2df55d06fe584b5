package org.jetbrains.embark.local.server.stubs

/**
 * finish_response has no fields, so this DSL only wraps creation and build.
 */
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
     * Published for inline builders; JvmSynthetic keeps it out of Java callers.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.finish_response = _builder.build()
  }
}
