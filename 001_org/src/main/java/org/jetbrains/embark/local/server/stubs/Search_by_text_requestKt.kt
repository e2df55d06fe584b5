/*
 * Builds and copies search_by_text_request messages by running a block over a fresh builder or
 * over toBuilder() of an existing message. storageOrNull reads storage from a message or a
 * builder.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializesearchByTextRequest")
inline fun searchByTextRequest(block: search_by_text_requestKt.Dsl.() -> Unit): Embeddings.search_by_text_request =
        search_by_text_requestKt.Dsl._create(Embeddings.search_by_text_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.search_by_text_request.copy(block: search_by_text_requestKt.Dsl.() -> Unit): Embeddings.search_by_text_request =
            search_by_text_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Gives null instead of the default instance when storage is unset, so callers can tell a missing
 * value from an empty one.
 */
val Embeddings.search_by_text_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null
