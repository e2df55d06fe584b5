package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker

public object update_parent_requestKt {
  /**
   * Kotlin DSL for building [Embeddings.update_parent_request].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.update_parent_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.update_parent_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.update_parent_request = _builder.build()

    /**
     * No presence on this Int. After clearParentPid() it reads 0, and an explicitly set 0 looks
     * identical.
     */
    public var parentPid: Int
      @JvmName("getParentPid")
      get() = _builder.getParentPid()
      @JvmName("setParentPid")
      set(value) {
        _builder.setParentPid(value)
      }
    public fun clearParentPid() {
      _builder.clearParentPid()
    }

    /**
     * Clearing resets it to 0, which reads the same as an explicitly set 0. No range check is done
     * here, so negative values pass through.
     */
    public var orphanTimeoutSeconds: Int
      @JvmName("getOrphanTimeoutSeconds")
      get() = _builder.getOrphanTimeoutSeconds()
      @JvmName("setOrphanTimeoutSeconds")
      set(value) {
        _builder.setOrphanTimeoutSeconds(value)
      }
    public fun clearOrphanTimeoutSeconds() {
      _builder.clearOrphanTimeoutSeconds()
    }
  }
}
