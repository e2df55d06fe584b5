package org.jetbrains.embark.local.server.stubs

/**
 * Builds a stats_request. The field comment marks storage as required, but nothing here enforces
 * that. Building without it succeeds and leaves storage unset.
 */
@kotlin.jvm.JvmName("-initializestatsRequest")
inline fun statsRequest(block: org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_request =
  org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.newBuilder()).apply { block() }._build()
object stats_requestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.stats_request = _builder.build()

    /**
     * <pre>
     *required
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     */
    var storage: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info
      /**
       * An unset storage reads as the default instance, not null.
       */
      @JvmName("getStorage")
      get() = _builder.getStorage()
      @JvmName("setStorage")
      set(value) {
        _builder.setStorage(value)
      }
    /**
     * <pre>
     *required
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     */
    fun clearStorage() {
      _builder.clearStorage()
    }
    /**
     * <pre>
     *required
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_info storage = 1;</code>
     * @return Whether the storage field is set.
     */
    fun hasStorage(): kotlin.Boolean {
      // Lets a caller check the required storage before building or sending.
      return _builder.hasStorage()
    }
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.stats_request.copy(block: org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_request =
  org.jetbrains.embark.local.server.stubs.stats_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Null when storage was never set, which gives a short check for the required field. It works on
 * messages and builders alike.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.stats_requestOrBuilder.storageOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info?
  get() = if (hasStorage()) getStorage() else null
