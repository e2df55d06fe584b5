/*
 * Wraps searchByText on a service instance as a Kotlin Function2 so it can be handled like any
 * two-argument suspend function; calls pass through the erased invoke, which casts, into the typed
 * invoke.
 */
package org.jetbrains.embark.local.server.stubs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound suspend reference to embedding_serviceCoroutineImplBase.searchByText used when binding the service.
final class SearchByTextReference extends FunctionReferenceImpl implements Function2, SuspendFunction {
    SearchByTextReference(Object receiver) {
        super(2, receiver, embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase.class, "searchByText",
                "searchByText(Lorg/jetbrains/embark/local/server/stubs/Embeddings$search_by_text_request;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    public final Object invoke(Embeddings.search_by_text_request request,
            Continuation<? super Embeddings.search_response> completion) {
        // The reply type is search_response, the same type the vector search returns.
        return ((embedding_serviceGrpcKt.embedding_serviceCoroutineImplBase) receiver).searchByText(request, completion);
    }

    @Override
    public Object invoke(Object request, Object completion) {
        // Any mismatched argument type throws ClassCastException.
        return invoke((Embeddings.search_by_text_request) request, (Continuation) completion);
    }
}
