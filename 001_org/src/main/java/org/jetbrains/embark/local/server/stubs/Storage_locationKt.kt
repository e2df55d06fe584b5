package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker


/**
 * Builds a storage_location. type starts at the zero-numbered StorageType constant and path at the
 * empty string.
 */
@kotlin.jvm.JvmName("-initializestorageLocation")
inline fun storageLocation(block: org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_location =
  org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.newBuilder()).apply { block() }._build()
public object storage_locationKt {
  /**
   * Kotlin DSL for building [Embeddings.storage_location].
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.storage_location.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.storage_location.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.storage_location = _builder.build()

    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     */
    public val path: com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>
      /**
       * Must stay a val. On a var, `path += x` would be ambiguous between plusAssign here and the
       * standard List plus.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getPathList()
      )
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     *
     * @param value The path to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addPath")
    public fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.add(value: kotlin.String) {
      // Appends at the end. Duplicates are kept, since nothing here deduplicates.
      _builder.addPath(value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     *
     * @param value The path to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignPath")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.plusAssign(value: kotlin.String) {
      add(value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     *
     * @param values The path to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllPath")
    public fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.addAll(values: kotlin.collections.Iterable<kotlin.String>) {
      // Appends in iteration order after the existing entries. An empty iterable leaves the list
      // unchanged.
      _builder.addAllPath(values)
    }
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     *
     * @param values The path to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllPath")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.plusAssign(values: kotlin.collections.Iterable<kotlin.String>) {
      addAll(values)
    }
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     *
     * @param index The index to set the value at.
     * @param value The path to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setPath")
    public operator fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.set(index: kotlin.Int, value: kotlin.String) {
      // Replaces an existing element only. An index outside 0 until path.size throws
      // IndexOutOfBoundsException and does not grow the list.
      _builder.setPath(index, value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.storage_location] repeated `path` field.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearPath")
    public fun com.google.protobuf.kotlin.DslList<kotlin.String, PathProxy>.clear() {
      _builder.clearPath()
    }
    /**
     * Marker type only, never instantiated. It tags the DslList so the add, set and clear
     * extensions here act on path and not on some other String list.
     */
    public class PathProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.copy(block: org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_location =
  org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl._create(this.toBuilder()).apply { block() }._build()
