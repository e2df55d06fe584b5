package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeclearRequest")
inline fun clearRequest(block: clear_requestKt.Dsl.() -> Unit): Embeddings.clear_request =
        clear_requestKt.Dsl._create(Embeddings.clear_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.clear_request.copy(block: clear_requestKt.Dsl.() -> Unit): Embeddings.clear_request =
            clear_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null instead of the default storage_info that getStorage() returns when the field is
 * unset.
 */
val Embeddings.clear_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null
