/*
 * Lets finishIndexingSession on a given service object be called as a plain Kotlin Function2: the
 * erased invoke casts the finish_request and continuation and passes them to the typed invoke,
 * which calls the service.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.finishIndexingSession used when binding the service.
final class FinishIndexingSessionReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    FinishIndexingSessionReference(Object receiver) {
        // Arity 2 means the request plus the continuation; the receiver is bound here rather than
        // passed per call.
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "finishIndexingSession",
                "finishIndexingSession(Lorg/jetbrains/embark/local/server/stubs/Embeddings$finish_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.finish_request request,
            Continuation<? super Embeddings.finish_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver)
                .finishIndexingSession(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Wrong argument types fail with ClassCastException.
        return invoke((Embeddings.finish_request) request, (Continuation) completion);
    }
}
