package org.jetbrains.embark.local.server.stubs

/**
 * Builds a start_request from a new builder. Unless the block sets them, skipExisting is false and
 * model is the enum's zero-numbered constant.
 */
@kotlin.jvm.JvmName("-initializestartRequest")
inline fun startRequest(block: org.jetbrains.embark.local.server.stubs.start_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.start_request =
  org.jetbrains.embark.local.server.stubs.start_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.start_request.newBuilder()).apply { block() }._build()
object start_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.start_request.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.start_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.start_request = _builder.build()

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
     * <code>repeated string allowed_languages = 1;</code>
     */
     val allowedLanguages: com.google.protobuf.kotlin.DslList<kotlin.String, AllowedLanguagesProxy>
      /**
       * A view of the builder's list. An empty list is the default and looks the same as one that
       * was never filled.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getAllowedLanguagesList()
      )
    /**
     * <pre>
     * ai model for embeddings
     * </pre>
     *
     * <code>.org.jetbrains.embark.embeddings_model model = 2 [json_name = "model"];</code>
     */
    var model: org.jetbrains.embark.local.server.stubs.Embeddings.EmbeddingsModel
      /**
       * Reading an unset model yields the enum's zero-numbered constant.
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
     * <code>.org.jetbrains.embark.embeddings_model model = 2 [json_name = "model"];</code>
     */
    fun clearModel() {
      _builder.clearModel()
    }

    /**
     * <pre>
     * storage where we keep all data on server
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 3;</code>
     */
    var storage: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info
      /**
       * An unset storage reads as the default instance. Check hasStorage or storageOrNull before
       * relying on it.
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
     * <code>.org.jetbrains.embark.storage_info storage = 3;</code>
     */
    fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * <pre>
     * storage where we keep all data on server
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 3;</code>
     * @return Whether the storage field is set.
     */
    fun hasStorage(): kotlin.Boolean {
      return _builder.hasStorage()
    }

    /**
     * <code>bool skip_existing = 4;</code>
     */
    var skipExisting: kotlin.Boolean
      /**
       * As a proto3 bool, false is the default and is not written to the wire. A receiver
       * therefore cannot tell false from unset.
       */
      @JvmName("getSkipExisting")
      get() = _builder.getSkipExisting()
      @JvmName("setSkipExisting")
      set(value) {
        _builder.setSkipExisting(value)
      }
    /**
     * <code>bool skip_existing = 4;</code>
     */
    fun clearSkipExisting() {
      _builder.clearSkipExisting()
    }
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.start_request.copy(block: org.jetbrains.embark.local.server.stubs.start_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.start_request =
  org.jetbrains.embark.local.server.stubs.start_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Null when storage was never set, so callers need not compare against the default instance. It
 * works on both messages and builders.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.start_requestOrBuilder.storageOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
