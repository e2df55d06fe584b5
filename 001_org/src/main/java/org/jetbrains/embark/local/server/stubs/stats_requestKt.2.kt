package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker

public object stats_requestKt {
  /**
   * Kotlin DSL for building [Embeddings.stats_request].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.stats_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.stats_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.stats_request = _builder.build()

    /**
     * Reading storage when it was never set yields the default storage_info instance, not null.
     * Use hasStorage() to tell an absent field from an empty one.
     */
    public var storage: Embeddings.storage_info
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        _builder.setStorage(value)
      }
    /**
     * Afterwards hasStorage() returns false.
     */
    public fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * @return Whether the storage field is set.
     */
    public fun hasStorage(): Boolean {
      return _builder.hasStorage()
    }
  }
}
