/*
 * Builds and copies absent_ids_response messages, whose only field handled here is the repeated
 * absentIds list of longs. Both entry points wrap a builder in Dsl, run the caller's block on it
 * and return build(). absentIdsResponse starts from an empty builder, and copy starts from the
 * message's toBuilder(). Dsl writes every change straight into that single builder. AbsentIdsProxy
 * scopes the list extensions so they apply only to absentIds.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeabsentIdsResponse")
inline fun absentIdsResponse(block: org.jetbrains.embark.local.server.stubs.absent_ids_responseKt.Dsl.() -> kotlin.Unit): Embeddings.absent_ids_response =
  org.jetbrains.embark.local.server.stubs.absent_ids_responseKt.Dsl._create(Embeddings.absent_ids_response.newBuilder()).apply { block() }._build()
/**
 * The original message is left as it was; only the returned message carries the block's edits.
 */
public inline fun Embeddings.absent_ids_response.copy(block: `org`.jetbrains.embark.local.server.stubs.absent_ids_responseKt.Dsl.() -> kotlin.Unit): Embeddings.absent_ids_response =
  org.jetbrains.embark.local.server.stubs.absent_ids_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()

public object absent_ids_responseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.absent_ids_response.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.absent_ids_response.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.absent_ids_response = _builder.build()

    /**
     * A type tag with a private constructor, so no instance exists. It stops these extensions from
     * matching DslList values that belong to other fields.
     */
    public class AbsentIdsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    public val absentIds: com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getAbsentIdsList()
      )
    /**
     * @param value The absentIds to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAbsentIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.add(value: kotlin.Long) {
      _builder.addAbsentIds(value)
    }
    /**
     * @param value The absentIds to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAbsentIds")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.plusAssign(value: kotlin.Long) {
      // Calls the add extension above, so both forms write to the builder the same way.
      add(value)
    }
    /**
     * @param values The absentIds to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllAbsentIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.addAll(values: kotlin.collections.Iterable<kotlin.Long>) {
      // Appends in iteration order and keeps duplicates. For example, adding listOf(7, 3, 7) to
      // [1] gives [1, 7, 3, 7].
      _builder.addAllAbsentIds(values)
    }
    /**
     * @param values The absentIds to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllAbsentIds")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.plusAssign(values: kotlin.collections.Iterable<kotlin.Long>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The absentIds to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setAbsentIds")
    public operator fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.set(index: kotlin.Int, value: kotlin.Long) {
        _builder.setAbsentIds(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearAbsentIds")
    public fun com.google.protobuf.kotlin.DslList<kotlin.Long, AbsentIdsProxy>.clear() {
        // Empties the whole list in this builder, so a message built afterwards has no absentIds.
        _builder.clearAbsentIds()
    }

  }
}
