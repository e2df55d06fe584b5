/*
 * Adapts getStorageStats of one service object into a suspend function value taking a
 * stats_request and a continuation, with the untyped invoke casting and forwarding to the typed
 * overload.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.getStorageStats used when binding the service.
final class GetStorageStatsReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    GetStorageStatsReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "getStorageStats",
                "getStorageStats(Lorg/jetbrains/embark/local/server/stubs/Embeddings$stats_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    /**
     * Returns the stats_response, or the coroutine suspension marker when the service method
     * suspends; the continuation receives the result later in that case.
     */
    public final Object invoke(Embeddings.stats_request request, Continuation<? super Embeddings.stats_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).getStorageStats(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        return invoke((Embeddings.stats_request) request, (Continuation) completion);
    }
}
