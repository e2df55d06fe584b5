/*
 * Builds and copies update_parent_request messages with a Kotlin block DSL whose properties read
 * and write a wrapped protobuf builder. Entry points create the wrapper through _create, let the
 * block set parentPid and orphanTimeoutSeconds, then call _build to produce the message.
 */
@file:OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)

package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker

@kotlin.jvm.JvmName("-initializeupdateParentRequest")
inline fun updateParentRequest(block: org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl.() -> Unit): Embeddings.update_parent_request =
  org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl._create(Embeddings.update_parent_request.newBuilder()).apply { block() }._build()
/**
 * Builds from toBuilder(), so properties the block leaves alone keep their values: copy {
 * parentPid = 42 } keeps the original orphanTimeoutSeconds.
 */
public inline fun Embeddings.update_parent_request.copy(block: org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl.() -> Unit): Embeddings.update_parent_request =
  org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()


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
     * The getter and setter both delegate to the builder, so reading after a set in the same block
     * returns the new value.
     */
    public var parentPid: Int
      @JvmName("getParentPid")
      get() = _builder.getParentPid()
      @JvmName("setParentPid")
      set(value) {
        _builder.setParentPid(value)
      }
    /**
     * Clearing returns the field to its default rather than to the value a copy started from.
     */
    public fun clearParentPid() {
      _builder.clearParentPid()
    }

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
