/*
 * Kotlin builder DSL for start_response. startResponse builds from a fresh builder and copy builds
 * from toBuilder of an existing message, each running the block on a Dsl that forwards to that
 * builder before _build produces the message. Inside the block the status and error fields can be
 * cleared, and each reset lands on the wrapped builder.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializestartResponse")
inline fun startResponse(block: org.jetbrains.embark.local.server.stubs.start_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.start_response =
  org.jetbrains.embark.local.server.stubs.start_responseKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.start_response.newBuilder()).apply { block() }._build()
object start_responseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.start_response.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.start_response.Builder): Dsl = Dsl(builder)
    }

    /**
     * Runs once per builder function, after the block has finished, so every edit the block made
     * is in the result.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.start_response = _builder.build()

    /**
     * <pre>
     * always OK
     * </pre>
     *
     * <code>.org.jetbrains.embark.status_code status = 1 [json_name = "status"];</code>
     */
    fun clearStatus() {
      // Resets status in the wrapped builder, so the built message carries that field's default.
      _builder.clearStatus()
    }
    fun clearError() {
      // Resets error in the wrapped builder the same way, independently of status.
      _builder.clearError()
    }
  }
}
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.start_response.copy(block: org.jetbrains.embark.local.server.stubs.start_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.start_response =
  org.jetbrains.embark.local.server.stubs.start_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
