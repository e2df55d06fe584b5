/*
 * Packages estimateSimilarity on one service object as a Kotlin function value; a call enters the
 * erased invoke, is cast to similarity_request and Continuation, and reaches the service through
 * the typed invoke.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.estimateSimilarity used when binding the service.
final class EstimateSimilarityReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    EstimateSimilarityReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "estimateSimilarity",
                "estimateSimilarity(Lorg/jetbrains/embark/local/server/stubs/Embeddings$similarity_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.similarity_request request,
            Continuation<? super Embeddings.similarity_response> completion) {
        // The cast is made on each call because the receiver field is typed Object; a receiver of
        // another class fails here with ClassCastException.
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver)
                .estimateSimilarity(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        return invoke((Embeddings.similarity_request) request, (Continuation) completion);
    }
}
