package org.jetbrains.embark.local.server.stubs

/**
 * Builds a fresh similarity_request by running block against a new builder, then building it.
 * Fields the block never touches keep their protobuf defaults. The dash in the JVM name is not a
 * legal Java identifier, so Java callers use the builder directly.
 */
@kotlin.jvm.JvmName("-initializesimilarityRequest")
inline fun similarityRequest(block: org.jetbrains.embark.local.server.stubs.similarity_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request =
  org.jetbrains.embark.local.server.stubs.similarity_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request.newBuilder()).apply { block() }._build()
object similarity_requestKt {
  // The DSL marker stops a nested block from silently setting fields on an enclosing builder.
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request.Builder
  ) {
    companion object {
      /**
       * Published so the public inline functions can call it, while it stays out of the public
       * API.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request = _builder.build()

    /**
     * Both string lists erase to the same DslList type on the JVM. The proxy type parameter and
     * the JVM names keep one list's extensions from clashing with another's.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addTexts")
    fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.add(value: kotlin.String) {
      _builder.addTexts(value)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllTexts")
    fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.addAll(values: kotlin.collections.Iterable<kotlin.String>) {
      _builder.addAllTexts(values)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignTexts")
    inline operator fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.plusAssign(value: kotlin.String) {
      add(value)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllTexts")
    inline operator fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.plusAssign(values: kotlin.collections.Iterable<kotlin.String>) {
      addAll(values)
    }

    /**
     * Replaces an existing element. An index outside 0 until size throws instead of growing the
     * list.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setTexts")
    fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.set(index: kotlin.Int, value: kotlin.String) {
      _builder.setTexts(index, value)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearTexts")
    fun com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>.clear() {
      _builder.clearTexts()
    }


    /**
     * <pre>
     * storage where we keep all data on server
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     */
    var storage: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info
      /**
       * An unset message field reads back as the default instance, never null. Use hasStorage to
       * tell an unset storage from an empty one.
       */
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        _builder.setStorage(value)
      }
    /**
     * <pre>
     * storage where we keep all data on server
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     */
    fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * <pre>
     * storage where we keep all data on server
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     * @return Whether the storage field is set.
     */
    fun hasStorage(): kotlin.Boolean {
      return _builder.hasStorage()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    class TextsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    /**
     * <pre>
     * text for which you want to get similarity
     * </pre>
     *
     * <code>repeated string texts = 2;</code>
     */
     val texts: com.google.protobuf.kotlin.DslList<kotlin.String, TextsProxy>
      /**
       * A read-only view over the builder's current list. Changes go through the add, set and
       * clear extensions above.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getTextsList()
      )

    /**
     * <code>.org.jetbrains.embark.text_entity text = 3;</code>
     * @return Whether the text field is set.
     */
    fun hasText(): kotlin.Boolean {
      return _builder.hasText()
    }
    /**
     * <code>.org.jetbrains.embark.text_entity text = 3;</code>
     */
    fun clearText() {
      _builder.clearText()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    class AllowedLanguagesProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    /**
     * <pre>
     * allowed languages to compute embeddings
     * </pre>
     *
     * <code>repeated string allowed_languages = 4;</code>
     */
     val allowedLanguages: com.google.protobuf.kotlin.DslList<kotlin.String, AllowedLanguagesProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getAllowedLanguagesList()
      )
    /**
     * <pre>
     * ai model for embeddings
     * </pre>
     *
     * <code>.org.jetbrains.embark.embeddings_model model = 5 [json_name = "model"];</code>
     */
    var model: org.jetbrains.embark.local.server.stubs.Embeddings.EmbeddingsModel
      /**
       * An unset model reads back as the enum's zero-numbered constant.
       */
      @JvmName("getModel")
      get() = _builder.getModel()
      @JvmName("setModel")
      set(value) {
        _builder.setModel(value)
      }
    /**
     * <pre>
     * ai model for embeddings
     * </pre>
     *
     * <code>.org.jetbrains.embark.embeddings_model model = 5 [json_name = "model"];</code>
     */
    fun clearModel() {
      _builder.clearModel()
    }
  }
}
/**
 * Works on a builder seeded from this message, so the receiver stays unchanged and a modified copy
 * is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request.copy(block: org.jetbrains.embark.local.server.stubs.similarity_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.similarity_request =
  org.jetbrains.embark.local.server.stubs.similarity_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()
