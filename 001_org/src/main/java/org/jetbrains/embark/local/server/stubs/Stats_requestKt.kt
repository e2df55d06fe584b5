/*
 * Kotlin builder DSL for stats_request, whose only field here is storage. statsRequest and copy
 * each hand a builder to a Dsl, run the block and call _build. The file-wide opt-in lets these
 * declarations use library types reserved for protobuf DSL code. storageOrNull turns the has/get
 * pair into one nullable read.
 */
@file:OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)

package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker


@kotlin.jvm.JvmName("-initializestatsRequest")
inline fun statsRequest(block: org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_request =
  org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.newBuilder()).apply { block() }._build()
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
     * Setting replaces the whole storage_info; to change one of its fields, read it, copy it with
     * changes and set the result back.
     */
    public var storage: Embeddings.storage_info
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        _builder.setStorage(value)
      }
    public fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * @return Whether the storage field is set.
     */
    public fun hasStorage(): Boolean {
      // True once storage has been set, even to a default storage_info, and false again after
      // clearStorage.
      return _builder.hasStorage()
    }
  }
}
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.copy(block: org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_request =
  org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null when storage is unset; getStorage alone would return the default instance and hide
 * that.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.stats_requestOrBuilder.storageOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
