package org.jetbrains.embark.local.server.stubs

/**
 * A hyphenated name cannot be written in Java, so this is only reachable from Kotlin.
 */
@kotlin.jvm.JvmName("-initializeabsentIdsResponse")
inline fun absentIdsResponse(block: absent_ids_responseKt.Dsl.() -> Unit): Embeddings.absent_ids_response =
        absent_ids_responseKt.Dsl._create(Embeddings.absent_ids_response.newBuilder()).apply { block() }._build()

    /**
     * Fields not set in block keep this message's values.
     */
    inline fun Embeddings.absent_ids_response.copy(block: absent_ids_responseKt.Dsl.() -> Unit): Embeddings.absent_ids_response =
            absent_ids_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
