package org.jetbrains.embark.local.server.stubs

/**
 * Builds a stats_response. Counts left unset read as 0 and texts starts empty.
 */
@kotlin.jvm.JvmName("-initializestatsResponse")
inline fun statsResponse(block: org.jetbrains.embark.local.server.stubs.stats_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_response =
  org.jetbrains.embark.local.server.stubs.stats_responseKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.stats_response.newBuilder()).apply { block() }._build()
object stats_responseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: org.jetbrains.embark.local.server.stubs.Embeddings.stats_response.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: org.jetbrains.embark.local.server.stubs.Embeddings.stats_response.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): org.jetbrains.embark.local.server.stubs.Embeddings.stats_response = _builder.build()

    /**
     * <code>int64 text_count = 1;</code>
     */
    var textCount: kotlin.Long
      /**
       * int64 maps to Long. Because 0 is the default and is not sent on the wire, a zero count and
       * an unset count look the same.
       */
      @JvmName("getTextCount")
      get() = _builder.getTextCount()
      @JvmName("setTextCount")
      set(value) {
        _builder.setTextCount(value)
      }
    /**
     * <code>int64 text_count = 1;</code>
     */
    fun clearTextCount() {
      _builder.clearTextCount()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    class TextsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    /**
     * <pre>
     * not all text entities could have vectors, so there could be less vectors than texts in storage
     * </pre>
     *
     * <code>repeated .org.jetbrains.embark.text_entity texts = 2;</code>
     */
     val texts: com.google.protobuf.kotlin.DslList<org.jetbrains.embark.local.server.stubs.Embeddings.text_entity, TextsProxy>
      /**
       * Per the field comment, this may hold more entities than vectorCount counts, since not
       * every text entity has a vector.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getTextsList()
      )

    /**
     * <pre>
     * no need in this field anymore
     * </pre>
     *
     * <code>int64 text_with_vector_count = 3;</code>
     */
    var textWithVectorCount: kotlin.Long
      /**
       * Still read and written like any other field. Field number 3 stays taken while this
       * declaration exists, so peers that still send it keep decoding correctly.
       */
      @JvmName("getTextWithVectorCount")
      get() = _builder.getTextWithVectorCount()
      @JvmName("setTextWithVectorCount")
      set(value) {
        _builder.setTextWithVectorCount(value)
      }
    /**
     * <pre>
     * no need in this field anymore
     * </pre>
     *
     * <code>int64 text_with_vector_count = 3;</code>
     */
    fun clearTextWithVectorCount() {
      _builder.clearTextWithVectorCount()
    }

    /**
     * <pre>
     * since it is unnecessary to have vectors separately from texts, this field is unclear
     * </pre>
     *
     * <code>int64 vector_count = 4;</code>
     */
    var vectorCount: kotlin.Long
      /**
       * Independent of textCount and texts. Nothing here keeps these numbers consistent with each
       * other.
       */
      @JvmName("getVectorCount")
      get() = _builder.getVectorCount()
      @JvmName("setVectorCount")
      set(value) {
        _builder.setVectorCount(value)
      }
    /**
     * <pre>
     * since it is unnecessary to have vectors separately from texts, this field is unclear
     * </pre>
     *
     * <code>int64 vector_count = 4;</code>
     */
    fun clearVectorCount() {
      _builder.clearVectorCount()
    }
  }
}
/**
 * The receiver stays unchanged; a modified copy is returned.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.stats_response.copy(block: org.jetbrains.embark.local.server.stubs.stats_responseKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.stats_response =
  org.jetbrains.embark.local.server.stubs.stats_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
