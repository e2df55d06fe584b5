/*
 * Kotlin builder DSL for storage_info. storageInfo starts from an empty builder and copy starts
 * from toBuilder, and each runs the block on a Dsl forwarding to that builder before _build.
 * dimensions, expansionAdd and expansionSearch are plain scalars with get, set and clear.
 * quantization and metric are each exposed both as an enum and as a raw number. location is a
 * nested message with presence.
 */
@file:OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)

package org.jetbrains.embark.local.server.stubs

import com.google.protobuf.kotlin.ProtoDslMarker


@kotlin.jvm.JvmName("-initializestorageInfo")
inline fun storageInfo(block: org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_info =
  org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl._create(org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.newBuilder()).apply { block() }._build()
public object storage_infoKt {
  /**
   * Kotlin DSL for building [Embeddings.storage_info].
   */
  @ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: Embeddings.storage_info.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: Embeddings.storage_info.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): Embeddings.storage_info = _builder.build()

    /**
     * A scalar without presence: reading after clearDimensions returns 0, the same as never
     * setting it.
     */
    public var dimensions: Int
      @JvmName("getDimensions")
      get() = _builder.getDimensions()
      @JvmName("setDimensions")
      set(value) {
        _builder.setDimensions(value)
      }
    public fun clearDimensions() {
      _builder.clearDimensions()
    }

    /**
     * Enum view of quantization; a stored number with no matching constant reads back as
     * UNRECOGNIZED.
     */
    public var quantization: Embeddings.quantization_enum
      @JvmName("getQuantization")
      get() = _builder.getQuantization()
      @JvmName("setQuantization")
      set(value) {
        _builder.setQuantization(value)
      }
    /**
     * Raw number behind quantization, so setting one changes what the other returns; for example,
     * setting 0 reads back as the enum constant numbered 0.
     */
    public var quantizationValue: Int
      @JvmName("getQuantizationValue")
      get() = _builder.getQuantizationValue()
      @JvmName("setQuantizationValue")
      set(value) {
        _builder.setQuantizationValue(value)
      }
    /**
     * Clears the single stored number behind both quantization and quantizationValue.
     */
    public fun clearQuantization() {
      _builder.clearQuantization()
    }

    public var metric: Embeddings.metric_enum
      @JvmName("getMetric")
      get() = _builder.getMetric()
      @JvmName("setMetric")
      set(value) {
        _builder.setMetric(value)
      }
    /**
     * Same pairing as quantizationValue: metric and metricValue share one number.
     */
    public var metricValue: Int
      @JvmName("getMetricValue")
      get() = _builder.getMetricValue()
      @JvmName("setMetricValue")
      set(value) {
        _builder.setMetricValue(value)
      }
    public fun clearMetric() {
      _builder.clearMetric()
    }

    /**
     * Assigning replaces the whole nested message; use locationOrNull to tell an unset location
     * from an empty one.
     */
    public var location: Embeddings.storage_location
      @JvmName("getLocation")
      get() = _builder.getLocation()
      @JvmName("setLocation")
      set(value) {
        _builder.setLocation(value)
      }
    public fun clearLocation() {
      _builder.clearLocation()
    }
    /**
     * @return Whether the location field is set.
     */
    public fun hasLocation(): Boolean {
      return _builder.hasLocation()
    }

    /**
     * Like dimensions, expansionAdd and expansionSearch are plain scalars, and clearing resets
     * them to 0.
     */
    public var expansionAdd: Int
      @JvmName("getExpansionAdd")
      get() = _builder.getExpansionAdd()
      @JvmName("setExpansionAdd")
      set(value) {
        _builder.setExpansionAdd(value)
      }
    public fun clearExpansionAdd() {
      _builder.clearExpansionAdd()
    }

    public var expansionSearch: Int
      @JvmName("getExpansionSearch")
      get() = _builder.getExpansionSearch()
      @JvmName("setExpansionSearch")
      set(value) {
        _builder.setExpansionSearch(value)
      }
    public fun clearExpansionSearch() {
      _builder.clearExpansionSearch()
    }
  }
}
/**
 * Returns a new storage_info built from a toBuilder copy; the receiver stays unchanged.
 */
@kotlin.jvm.JvmSynthetic
inline fun org.jetbrains.embark.local.server.stubs.Embeddings.storage_info.copy(block: org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl.() -> kotlin.Unit): org.jetbrains.embark.local.server.stubs.Embeddings.storage_info =
  org.jetbrains.embark.local.server.stubs.storage_infoKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null when location is unset; getLocation would return the default instance instead.
 */
val org.jetbrains.embark.local.server.stubs.Embeddings.storage_infoOrBuilder.locationOrNull: org.jetbrains.embark.local.server.stubs.Embeddings.storage_location?
  get() = if (hasLocation()) getLocation() else null
