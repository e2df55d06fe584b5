package org.jetbrains.embark.local.server.stubs

/**
 * Builds a texts_present_request. Model, storage and texts start at their defaults.
 */
@kotlin.jvm.JvmName("-initializetextsPresentRequest")
inline fun textsPresentRequest(block: org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request =
  org.jetbrains.embark.local.server.stubs.texts_present_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request.newBuilder()).apply { block() }._build()
object texts_present_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.texts_present_request = _builder.build()

    /**
     * <pre>
     * model for which you want to store vectors. storage will be created with this model
     * </pre>
     *
     * <code>.org.jetbrains.embark.embeddings_model model = 1 [json_name = "model"];</code>
     */
    var model: org.jetbrains.embark.local.server.stubs.Embeddings.EmbeddingsModel
      /**
       * Per the field comment, a storage created through this request uses this model. An unset
       * model reads as the zero-numbered constant.
       */
      @JvmName("getModel")
      get() = _builder.getModel()
      @JvmName("setModel")
      set(value) {
        _builder.setModel(value)
      }
    /**
     * <pre>
     * model for which you want to store vectors. storage will be created with this model
     * </pre>
     *
     * <code>.org.jetbrains.embark.embeddings_model model = 1 [json_name = "model"];</code>
     */
    fun clearModel() {
      _builder.clearModel()
    }

    /**
     * <pre>
     * identifier of vector storage
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 2;</code>
     */
    var storage: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info
      /**
       * An unset storage reads as the default instance. Use hasStorage or storageOrNull to tell
       * the two apart.
       */
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        _builder.setStorage(value)
      }
    /**
     * <pre>
     * identifier of vector storage
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 2;</code>
     */
    fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * <pre>
     * identifier of vector storage
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 2;</code>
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
     * text entities you want to store
     * </pre>
     *
     * <code>repeated .org.jetbrains.embark.text_entity texts = 3;</code>
     */
     val texts: com.google.protobuf.kotlin.DslList<org.jetbrains.embark.local.server.stubs.Embeddings.text_entity, TextsProxy>
      /**
       * Entities keep the order in which they were added. Nothing here removes entities that share
       * an id.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getTextsList()
      )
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
