package org.jetbrains.embark.local.server.stubs

/**
 * Builds a storage_info. Per the field comments, location and name may stay unset at the root
 * level.
 */
@kotlin.jvm.JvmName("-initializestorageInfo")
inline fun storageInfo(block: org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_info =
  org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.newBuilder()).apply { block() }._build()
object storage_infoKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.storage_info = _builder.build()

    /**
     * <pre>
     * not required on root level
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_location location = 1;</code>
     */
    var location: org.jetbrains.embark.local.server.stubs.Embeddings.storage_location
      /**
       * An unset location reads as the default instance. Use hasLocation or locationOrNull to tell
       * the two apart.
       */
      @JvmName("getLocation")
      get() = _builder.getLocation()
      @JvmName("setLocation")
      set(value) {
        _builder.setLocation(value)
      }
    /**
     * <pre>
     * not required on root level
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_location location = 1;</code>
     */
    fun clearLocation() {
      _builder.clearLocation()
    }
    /**
     * <pre>
     * not required on root level
     * </pre>
     *
     * <code>.org.jetbrains.embark.storage_location location = 1;</code>
     * @return Whether the location field is set.
     */
    fun hasLocation(): kotlin.Boolean {
      return _builder.hasLocation()
    }

    /**
     * <pre>
     * not required on root level
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    var name: kotlin.String
      /**
       * As a proto3 string, the empty string is the default, so an empty name and an unset name
       * cannot be told apart. The non-null type rejects null at compile time.
       */
      @JvmName("getName")
      get() = _builder.getName()
      @JvmName("setName")
      set(value) {
        _builder.setName(value)
      }
    /**
     * <pre>
     * not required on root level
     * </pre>
     *
     * <code>string name = 2;</code>
     */
    fun clearName() {
      _builder.clearName()
    }

    /**
     * <code>string unique_id = 3;</code>
     */
    var uniqueId: kotlin.String
      /**
       * The same empty-equals-unset rule applies here. Nothing in this builder checks that the
       * value is actually unique.
       */
      @JvmName("getUniqueId")
      get() = _builder.getUniqueId()
      @JvmName("setUniqueId")
      set(value) {
        _builder.setUniqueId(value)
      }
    /**
     * <code>string unique_id = 3;</code>
     */
    fun clearUniqueId() {
      _builder.clearUniqueId()
    }
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.copy(block: org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_info =
  org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Null when location was never set. It works on messages and builders alike.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.storage_infoOrBuilder.locationOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_location?
  get() = if (hasLocation()) getLocation() else null
