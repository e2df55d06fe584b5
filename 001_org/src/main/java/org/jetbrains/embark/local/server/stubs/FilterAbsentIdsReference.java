/*
 * Binds filterAbsentIds of a service instance into a two-argument suspend function value, with the
 * generic invoke casting its arguments before delegating to the typed one.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.filterAbsentIds used when binding the service.
final class FilterAbsentIdsReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    FilterAbsentIdsReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "filterAbsentIds",
                "filterAbsentIds(Lorg/jetbrains/embark/local/server/stubs/Embeddings$absent_ids_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.absent_ids_request request,
            Continuation<? super Embeddings.absent_ids_response> completion) {
        // Passing the continuation straight through lets the service method suspend and later
        // resume the caller with the absent_ids_response.
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).filterAbsentIds(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Erased entry point that Function2 callers use.
        return invoke((Embeddings.absent_ids_request) request, (Continuation) completion);
    }
}
