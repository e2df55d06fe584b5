package org.jetbrains.embark.local.server.stubs

/**
 * Each call starts from an empty builder, so fields not set in block stay at their defaults.
 */
@kotlin.jvm.JvmName("-initializefinishResponse")
inline fun finishResponse(block: finish_responseKt.Dsl.() -> Unit): Embeddings.finish_response =
        finish_responseKt.Dsl._create(Embeddings.finish_response.newBuilder()).apply { block() }._build()

    inline fun Embeddings.finish_response.copy(block: finish_responseKt.Dsl.() -> Unit): Embeddings.finish_response =
            finish_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
