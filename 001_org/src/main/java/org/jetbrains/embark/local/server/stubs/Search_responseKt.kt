/*
 * Builds a search_response message by running the block over a fresh builder. copy runs it over
 * toBuilder() of an existing message, leaving that message unchanged.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializesearchResponse")
inline fun searchResponse(block: search_responseKt.Dsl.() -> Unit): Embeddings.search_response =
        search_responseKt.Dsl._create(Embeddings.search_response.newBuilder()).apply { block() }._build()

    inline fun Embeddings.search_response.copy(block: search_responseKt.Dsl.() -> Unit): Embeddings.search_response =
            search_responseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
