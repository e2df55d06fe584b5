package org.jetbrains.embark.local.server.stubs

public object clear_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.clear_request.Builder
  ) {
    public companion object {
      /**
       * PublishedApi lets public inline builders reach this internal factory, and JvmSynthetic
       * hides it from Java callers.
       */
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
        _builder.setStorage(value)
      }
    /**
     * Clears the `storage` field.
     */
    public fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * @return Whether the storage field is set.
     */
    public fun hasStorage(): kotlin.Boolean {
      // Reports presence, not content: storage set to its default instance still counts as set
      // until clearStorage runs.
      return _builder.hasStorage()
    }
  }
}
