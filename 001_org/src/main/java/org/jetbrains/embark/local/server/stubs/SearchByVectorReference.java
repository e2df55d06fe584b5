/*
 * Makes searchByVector on a bound service object callable as a two-argument suspend function value
 * taking a search_by_vector_request and a continuation.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.searchByVector used when binding the service.
final class SearchByVectorReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    SearchByVectorReference(Object receiver) {
        // The owner class, method name and JVM descriptor given here describe the target for the
        // reference's equality and reflection, and must stay in step with the service method.
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "searchByVector",
                "searchByVector(Lorg/jetbrains/embark/local/server/stubs/Embeddings$search_by_vector_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.search_by_vector_request request,
            Continuation<? super Embeddings.search_response> completion) {
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).searchByVector(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Bridges the erased Function2 signature to the typed overload.
        return invoke((Embeddings.search_by_vector_request) request, (Continuation) completion);
    }
}
