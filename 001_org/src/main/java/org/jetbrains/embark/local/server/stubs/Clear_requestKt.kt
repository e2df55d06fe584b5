/*
 * Builds and copies clear_request messages, whose Dsl exposes only the storage message field.
 * clearRequest starts from an empty builder, and copy starts from toBuilder() of an existing
 * message. Either way, the block edits that builder through Dsl and build() returns the result.
 * storageOrNull reads storage back from a message or a builder and gives null when it was never
 * set.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeclearRequest")
inline fun clearRequest(block: clear_requestKt.Dsl.() -> Unit): Embeddings.clear_request =
        clear_requestKt.Dsl._create(Embeddings.clear_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.clear_request.copy(block: clear_requestKt.Dsl.() -> Unit): Embeddings.clear_request =
            clear_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Gives null instead of the default instance when storage is unset. For example, it is null for
 * clearRequest {} built with an empty block.
 */
val Embeddings.clear_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null

public object clear_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.clear_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.clear_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.clear_request = _builder.build()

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
