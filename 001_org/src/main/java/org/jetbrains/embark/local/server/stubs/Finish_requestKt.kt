/*
 * Builds and copies finish_request messages, whose Dsl exposes only the storage message field.
 * finishRequest starts from an empty builder, and copy starts from toBuilder() of an existing
 * message. The block then edits that builder through Dsl, and build() returns the result.
 * storageOrNull reads storage back from a message or a builder and gives null when it is unset.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializefinishRequest")
inline fun finishRequest(block: finish_requestKt.Dsl.() -> Unit): Embeddings.finish_request =
        finish_requestKt.Dsl._create(Embeddings.finish_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.finish_request.copy(block: finish_requestKt.Dsl.() -> Unit): Embeddings.finish_request =
            finish_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Gives null instead of the default instance when storage is unset. For example, it is null for
 * finishRequest {} built with an empty block.
 */
val Embeddings.finish_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null

public object finish_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.finish_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.finish_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.finish_request = _builder.build()

    /**
     * The `storage` field.
     */
    public var storage: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        // Assigning replaces the whole storage message held by the builder.
        _builder.setStorage(value)
      }
    /**
     * Clears the `storage` field.
     */
    public fun clearStorage() {
      // After clearing, hasStorage reports false until storage is assigned again.
      _builder.clearStorage()
    }
    /**
     * @return Whether the storage field is set.
     */
    public fun hasStorage(): kotlin.Boolean {
      return _builder.hasStorage()
    }
  }
}
