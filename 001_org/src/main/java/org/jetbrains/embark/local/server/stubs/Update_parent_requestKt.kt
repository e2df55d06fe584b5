package org.jetbrains.embark.local.server.stubs

/**
 * Starts from an empty builder and lets the block set fields before building. Fields the block
 * leaves alone keep their defaults.
 */
@kotlin.jvm.JvmName("-initializeupdateParentRequest")
inline fun updateParentRequest(block: org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl.() -> Unit): Embeddings.update_parent_request =
  org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl._create(Embeddings.update_parent_request.newBuilder()).apply { block() }._build()
/**
 * Starts from a builder holding this message's fields, so the receiver stays unchanged and only
 * the block's edits differ.
 */
public inline fun Embeddings.update_parent_request.copy(block: org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl.() -> Unit): Embeddings.update_parent_request =
  org.jetbrains.embark.local.server.stubs.update_parent_requestKt.Dsl._create(this.toBuilder()).apply { block() }._build()
