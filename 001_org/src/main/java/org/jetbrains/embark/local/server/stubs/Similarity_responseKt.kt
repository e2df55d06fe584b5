/*
 * Kotlin builder DSL for the similarity_response message. similarityResponse starts from an empty
 * builder and copy starts from toBuilder of an existing message. Both then run the block on a Dsl
 * that forwards each read and write to that builder, and finish with _build.
 */
package org.jetbrains.embark.local.server.stubs

/**
 * The hyphen in this JVM name keeps Java source from calling it by name, so only Kotlin callers
 * use similarityResponse.
 */
@kotlin.jvm.JvmName("-initializesimilarityResponse")
inline fun similarityResponse(block: org.jetbrains.embark.local.server.stubs.similarity_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response =
  org.jetbrains.embark.local.server.stubs.similarity_responseKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response.newBuilder()).apply { block() }._build()
object similarity_responseKt {
  // The private constructor forces creation through _create, and ProtoDslMarker keeps a nested DSL
  // block from implicitly reaching this receiver.
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response.Builder
  ) {
    companion object {
      /**
       * PublishedApi lets the public inline builders call this internal factory once they are
       * inlined into other modules.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response = _builder.build()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    class ItemsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    /**
     * <pre>
     * sorted by similarity descending
     * </pre>
     *
     * <code>repeated .org.jetbrains.embark.simple_vector items = 1;</code>
     */
     val items: com.google.protobuf.kotlin.DslList<org.jetbrains.embark.local.server.stubs.Embeddings.simple_vector, ItemsProxy>
      /**
       * Each read wraps the builder's current items list in a new DslList, so it reflects edits
       * made earlier in the block.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getItemsList()
      )

    /**
     * <code>.org.jetbrains.embark.storage_info storage = 2;</code>
     * @return Whether the storage field is set.
     */
    fun hasStorage(): kotlin.Boolean {
      return _builder.hasStorage()
    }
    /**
     * <code>.org.jetbrains.embark.storage_info storage = 2;</code>
     */
    fun clearStorage() {
      _builder.clearStorage()
    }
  }
}
/**
 * Leaves the receiver untouched: the block edits a builder copied by toBuilder, and a new message
 * is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response.copy(block: org.jetbrains.embark.local.server.stubs.similarity_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_response =
  org.jetbrains.embark.local.server.stubs.similarity_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
