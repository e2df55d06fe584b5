package org.jetbrains.embark.local.server.stubs

/**
 * Builds a storage_location. type starts at the zero-numbered StorageType constant and path at the
 * empty string.
 */
@kotlin.jvm.JvmName("-initializestorageLocation")
inline fun storageLocation(block: org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_location =
  org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.newBuilder()).apply { block() }._build()
object storage_locationKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.storage_location = _builder.build()

    /**
     * <code>.org.jetbrains.embark.storage_info.storage_type type = 1;</code>
     */
    var type: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.StorageType
      /**
       * The enum is nested in storage_info, so it is one shared set of storage types rather than a
       * separate one for locations.
       */
      @JvmName("getType")
      get() = _builder.getType()
      @JvmName("setType")
      set(value) {
        _builder.setType(value)
      }
    /**
     * <code>.org.jetbrains.embark.storage_info.storage_type type = 1;</code>
     */
    fun clearType() {
      _builder.clearType()
    }

    /**
     * <code>string path = 2;</code>
     */
    var path: kotlin.String
      /**
       * The path is stored as given. Nothing here checks that it exists or normalises it.
       */
      @JvmName("getPath")
      get() = _builder.getPath()
      @JvmName("setPath")
      set(value) {
        _builder.setPath(value)
      }
    /**
     * <code>string path = 2;</code>
     */
    fun clearPath() {
      _builder.clearPath()
    }
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.storage_location.copy(block: org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_location =
  org.jetbrains.embark.local.server.stubs.storage_locationKt.Dsl._create(this.toBuilder()).apply { block() }._build()
