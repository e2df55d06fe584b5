/*
 * Shorthand getters that expose a call's agent and source metadata, also from inside pipeline
 * handlers through their call.
 */
package ai.grazie.cloud.auth.ktor.api

import ai.grazie.model.auth.GrazieAgent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

val PipelineContext<*, ApplicationCall>.grazieAgent: GrazieAgent?
    inline get() = call.grazieAgent

val PipelineContext<*, ApplicationCall>.source: RequestSourceMetadata
    inline get() = call.source

val ApplicationCall.grazieAgent: GrazieAgent?
    get() = this.attributes.getOrNull(ApiCallAttributeKeys.GrazieAgent)

/**
 * Allocates a fresh wrapper on each access; it holds only the call, so its getters read the
 * current attributes.
 */
val ApplicationCall.source: RequestSourceMetadata
    get() = RequestSourceMetadata(this)
