/*
 * Builds a scored_entry message by running the block on scored_entryKt.Dsl over a fresh builder.
 * copy does the same over toBuilder() of an existing message, which leaves that message unchanged.
 */
package org.jetbrains.embark.local.server.stubs

@kotlin.jvm.JvmName("-initializescoredEntry")
inline fun scoredEntry(block: scored_entryKt.Dsl.() -> Unit): Embeddings.scored_entry =
        scored_entryKt.Dsl._create(Embeddings.scored_entry.newBuilder()).apply { block() }._build()

    inline fun Embeddings.scored_entry.copy(block: scored_entryKt.Dsl.() -> Unit): Embeddings.scored_entry =
            scored_entryKt.Dsl._create(this.toBuilder()).apply { block() }._build()
