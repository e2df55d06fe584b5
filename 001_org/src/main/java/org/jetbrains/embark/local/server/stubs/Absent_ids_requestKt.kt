/*
 * Builds and copies absent_ids_request messages through a Kotlin receiver block. absentIdsRequest
 * starts from an empty builder, and copy starts from toBuilder() of an existing message. Both wrap
 * that builder in Dsl, run the caller's block against it and then call build(). Dsl owns that one
 * builder and writes every property and list change straight into it, so a message only exists
 * once the block returns. storageOrNull reads storage back from either a message or a builder.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeabsentIdsRequest")
inline fun absentIdsRequest(block: org.jetbrains.embark.local.server.stubs.absent_ids_requestKt.Dsl.() -> kotlin.Unit): Embeddings.absent_ids_request =
  org.jetbrains.embark.local.server.stubs.absent_ids_requestKt.Dsl._create(Embeddings.absent_ids_request.newBuilder()).apply { block() }._build()
/**
 * The receiver message stays unchanged, because toBuilder() starts a separate builder holding its
 * fields. For example, a copy that adds 5 to ids [1, 2] returns [1, 2, 5], while the original
 * still has [1, 2].
 */
public inline fun Embeddings.absent_ids_request.copy(block: `org`.jetbrains.embark.local.server.stubs.absent_ids_requestKt.Dsl.() -> kotlin.Unit): Embeddings.absent_ids_request =
  org.jetbrains.embark.local.server.stubs.absent_ids_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

public object absent_ids_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.absent_ids_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.absent_ids_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.absent_ids_request = _builder.build()

    /**
     * Reading storage while it is unset gives the protobuf default instance, not null. Use
     * hasStorage or storageOrNull to tell an unset field from an empty one.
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
    public fun hasStorage(): kotlin.Boolean {
      return _builder.hasStorage()
    }

    /**
     * Never instantiated because of the private constructor. It only tags the DslList type, so the
     * add, set and clear extensions below match this ids list alone.
     */
    public class IdsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    public val ids: com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>
      /**
       * Each read wraps the builder's current list, so it already shows values added earlier in
       * the same block.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getIdsList()
      )
    /**
     * @param value The ids to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.add(value: kotlin.Long) {
      _builder.addIds(value)
    }
    /**
     * @param value The ids to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignIds")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.plusAssign(value: kotlin.Long) {
      add(value)
    }
    /**
     * @param values The ids to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.addAll(values: kotlin.collections.Iterable<kotlin.Long>) {
      _builder.addAllIds(values)
    }
    /**
     * @param values The ids to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllIds")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.plusAssign(values: kotlin.collections.Iterable<kotlin.Long>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The ids to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setIds")
    public operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.set(index: kotlin.Int, value: kotlin.Long) {
        // Replaces an existing entry and never appends, so index must lie in 0 until the list's
        // current size.
        _builder.setIds(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, IdsProxy>.clear() {
        _builder.clearIds()
    }

  }
}
/**
 * Works on messages and builders alike through the OrBuilder type. It yields null instead of the
 * default instance when storage was never set.
 */
@kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
@get:kotlin.jvm.JvmSynthetic
public val Embeddings.absent_ids_requestOrBuilder.storageOrNull: Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
