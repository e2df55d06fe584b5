/*
 * Exposes ensureVectorsPresent of a bound service instance as a suspend Function2 value taking a
 * vectors_present_request and a continuation.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.ensureVectorsPresent used when binding the service.
final class EnsureVectorsPresentReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    EnsureVectorsPresentReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "ensureVectorsPresent",
                "ensureVectorsPresent(Lorg/jetbrains/embark/local/server/stubs/Embeddings$vectors_present_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    /**
     * The result is either the vectors_present_response or the coroutine suspension marker, which
     * is why the return type is Object rather than the response type.
     */
    public final Object invoke(Embeddings.vectors_present_request request,
            Continuation<? super Embeddings.vectors_present_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver)
                .ensureVectorsPresent(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Arguments of the wrong type throw ClassCastException here, before the service method is
        // reached.
        return invoke((Embeddings.vectors_present_request) request, (Continuation) completion);
    }
}
