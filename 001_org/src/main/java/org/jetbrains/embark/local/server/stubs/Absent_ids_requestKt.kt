package org.jetbrains.embark.local.server.stubs

/**
 * The leading hyphen in the JVM name keeps Java callers from using this function.
 */
@kotlin.jvm.JvmName("-initializeabsentIdsRequest")
inline fun absentIdsRequest(block: absent_ids_requestKt.Dsl.() -> Unit): Embeddings.absent_ids_request =
        absent_ids_requestKt.Dsl._create(Embeddings.absent_ids_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.absent_ids_request.copy(block: absent_ids_requestKt.Dsl.() -> Unit): Embeddings.absent_ids_request =
            absent_ids_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null when storage is unset, rather than the empty default instance getStorage() would
 * return.
 */
val Embeddings.absent_ids_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null
