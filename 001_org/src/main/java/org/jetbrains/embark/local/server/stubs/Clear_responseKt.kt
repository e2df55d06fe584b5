package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializeclearResponse")
inline fun clearResponse(block: clear_responseKt.Dsl.() -> Unit): Embeddings.clear_response =
        clear_responseKt.Dsl._create(Embeddings.clear_response.newBuilder()).apply { block() }._build()

    /**
     * Unset fields in block keep their current values, and the receiver is not modified.
     */
    inline fun Embeddings.clear_response.copy(block: clear_responseKt.Dsl.() -> Unit): Embeddings.clear_response =
            clear_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
