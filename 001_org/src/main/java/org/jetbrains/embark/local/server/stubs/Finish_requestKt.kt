package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializefinishRequest")
inline fun finishRequest(block: finish_requestKt.Dsl.() -> Unit): Embeddings.finish_request =
        finish_requestKt.Dsl._create(Embeddings.finish_request.newBuilder()).apply { block() }._build()

    inline fun Embeddings.finish_request.copy(block: finish_requestKt.Dsl.() -> Unit): Embeddings.finish_request =
            finish_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * hasStorage() is checked because getStorage() never returns null, only an empty default when
 * unset.
 */
val Embeddings.finish_requestOrBuilder.storageOrNull: Embeddings.storage_info?
      get() = if (hasStorage()) getStorage() else null
