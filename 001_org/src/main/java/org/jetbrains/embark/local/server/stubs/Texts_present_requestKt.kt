package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker


/**
 * Builds a texts_present_request. Model, storage and texts start at their defaults.
 */
@kotlin.jvm.JvmName("-initializetextsPresentRequest")
inline fun textsPresentRequest(block: org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request =
  org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request.newBuilder()).apply { block() }._build()
public object texts_present_requestKt {
  /**
   * Kotlin DSL for building [Embeddings.texts_present_request].
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.texts_present_request.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.texts_present_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.texts_present_request = _builder.build()

    /**
     * Unset storage reads as the default storage_info, not null. Check hasStorage() when absence
     * matters.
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
      return _builder.hasStorage()
    }

    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     *
     * @param value The entities to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addEntities")
    public fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.add(value: Embeddings.text_entity) {
      // Appends. Entities with the same id are all kept, because nothing here checks for repeats.
      _builder.addEntities(value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     *
     * @param value The entities to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignEntities")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.plusAssign(value: Embeddings.text_entity) {
      // Lets `entities += entity` route to add. The Iterable overload below handles whole
      // collections.
      add(value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     *
     * @param values The entities to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllEntities")
    public fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.addAll(values: kotlin.collections.Iterable<Embeddings.text_entity>) {
      // Keeps iteration order. An empty iterable adds nothing.
      _builder.addAllEntities(values)
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     *
     * @param values The entities to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllEntities")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.plusAssign(values: kotlin.collections.Iterable<Embeddings.text_entity>) {
      addAll(values)
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     *
     * @param index The index to set the value at.
     * @param value The entities to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setEntities")
    public operator fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.set(index: kotlin.Int, value: Embeddings.text_entity) {
      // Replaces the element at an existing index. The index must be in 0 until entities.size, or
      // IndexOutOfBoundsException is thrown.
      _builder.setEntities(index, value)
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearEntities")
    public fun com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>.clear() {
      // Removes every entity but leaves storage as it is.
      _builder.clearEntities()
    }
    /**
     * A dsl builder for [this message's][Embeddings.texts_present_request] repeated `entities` field.
     */
    public val entities: com.google.protobuf.kotlin.DslList<Embeddings.text_entity, EntitiesProxy>
      /**
       * Must stay a val, or `entities += x` becomes ambiguous with the standard List plus.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getEntitiesList()
      )
    /**
     * Marker type only, never instantiated. It ties the extensions in this class to the entities
     * list.
     */
    public class EntitiesProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request.copy(block: org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request =
  org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Null when storage was never set. It works on messages and builders alike.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_requestOrBuilder.storageOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
