/*
 * Presents startIndexingSession of a given service object as a Kotlin Function2 value; the erased
 * invoke casts the start_request and continuation, then the typed invoke calls the service on the
 * stored receiver.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.startIndexingSession used when binding the service.
final class StartIndexingSessionReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    StartIndexingSessionReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "startIndexingSession",
                "startIndexingSession(Lorg/jetbrains/embark/local/server/stubs/Embeddings$start_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.start_request request, Continuation<? super Embeddings.start_response> completion) {
        // Returns the start_response directly or the suspension marker if the service suspends,
        // hence the Object return type.
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver)
                .startIndexingSession(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Bad argument types throw ClassCastException.
        return invoke((Embeddings.start_request) request, (Continuation) completion);
    }
}
