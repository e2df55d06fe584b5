package org.jetbrains.embark.local.server.stubs

/**
 * Builds a text_entity. Unless the block sets them, id starts at 0, the strings are empty and
 * additionalData is an empty map.
 */
@kotlin.jvm.JvmName("-initializetextEntity")
inline fun textEntity(block: org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.text_entity =
  org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.newBuilder()).apply { block() }._build()
object text_entityKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.text_entity = _builder.build()

    /**
     * <pre>
     * text
     * </pre>
     *
     * <code>string text = 1;</code>
     */
    var text: kotlin.String
      @JvmName("getText")
      get() = _builder.getText()
      @JvmName("setText")
      set(value) {
        _builder.setText(value)
      }
    /**
     * <pre>
     * text
     * </pre>
     *
     * <code>string text = 1;</code>
     */
    fun clearText() {
      _builder.clearText()
    }

    /**
     * <pre>
     * language of given text, provided by client
     * </pre>
     *
     * <code>string lang = 2;</code>
     */
    var lang: kotlin.String
      /**
       * A free-form string supplied by the client. Nothing here checks it against any
       * allowed-language list.
       */
      @JvmName("getLang")
      get() = _builder.getLang()
      @JvmName("setLang")
      set(value) {
        _builder.setLang(value)
      }
    /**
     * <pre>
     * language of given text, provided by client
     * </pre>
     *
     * <code>string lang = 2;</code>
     */
    fun clearLang() {
      _builder.clearLang()
    }

    /**
     * <pre>
     * unique identifier of entity, should be set by Lucene
     * </pre>
     *
     * <code>uint64 id = 3;</code>
     */
    var id: kotlin.Long
      /**
       * The uint64 value is carried in a signed Long, so values above Long.MAX_VALUE read back
       * negative. For example, 2^64 - 1 reads as -1. Compare ids with
       * java.lang.Long.compareUnsigned.
       */
      @JvmName("getId")
      get() = _builder.getId()
      @JvmName("setId")
      set(value) {
        _builder.setId(value)
      }
    /**
     * <pre>
     * unique identifier of entity, should be set by Lucene
     * </pre>
     *
     * <code>uint64 id = 3;</code>
     */
    fun clearId() {
      _builder.clearId()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    class AdditionalDataProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    /**
     * <pre>
     * any data client wants to save
     * </pre>
     *
     * <code>map&lt;string, string&gt; additional_data = 4;</code>
     */
     val additionalData: com.google.protobuf.kotlin.DslMap<kotlin.String, kotlin.String, AdditionalDataProxy>
      /**
       * A view of the builder's current map. As a protobuf map, each key appears at most once, and
       * entry order is not guaranteed to survive serialization.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslMap(
        _builder.getAdditionalDataMap()
      )
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.text_entity.copy(block: org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.text_entity =
  org.jetbrains.embark.local.server.stubs.text_entityKt.Dsl._create(this.toBuilder()).apply { block() }._build()
